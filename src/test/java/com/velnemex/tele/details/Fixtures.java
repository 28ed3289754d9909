/*
 * Shared data for the details tests. reset clears static singletons by reflection, turns replay
 * mode off and seeds one topic. logIn writes a user id under the key LoginTelestar reads, and
 * program and news build model objects with fixed fields.
 */
package com.velnemex.tele.details;

import com.google.gson.Gson;
import com.pixplicity.easyprefs.library.Prefs;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.application.HomeConfiguration;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.io.volley.RequestHandler;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.model.programs.Topic;
import com.velnemex.tele.utils.ImageUtils;

import java.util.Date;

final class Fixtures {

    private Fixtures() {
    }

    static void reset() {
        // With these fields nulled, the next getInstance calls build fresh objects instead of
        // reusing state from an earlier test.
        TestUtils.resetSingleton(Datas.class, "mInstance");
        TestUtils.resetSingleton(RequestHandler.class, "mInstance");
        TestUtils.resetSingleton(ImageUtils.class, "sPicasso");
        HomeConfiguration.get().setReplayMode(false);
        // Topic 5 matches the thematic_id that program gives every fixture program.
        Datas.getInstance().setTopics(new Gson().fromJson("[{'id':5,'name':'Cinéma'}]", Topic[].class));
    }


    static void logIn() {
        // Same key LoginTelestar reads, so hasLoggedIn is true without any network call.
        Prefs.putString("prefs_login_user_id", "u1");
    }

    /** Starts in two hours; more: JSON members. */
    static Program program(String more) {
        // more is spliced in after the channel member, so a non-empty value must start with a
        // comma, e.g. ",'x':1".
        Program p = new Gson().fromJson("{'third_part_id':42,'package_id':3,'title':'Titre','summary':'Résumé','thematic_id':5,"
                + "'duration':105,'channel':{'third_part_id':7,'label':'Canal 7'}" + more + "}", Program.class);
        // The current time is cut to whole seconds before two hours are added. Example:
        // 12:34:56.789 becomes 12:34:56.000, then 14:34:56.000.
        p.start_at = new Date(System.currentTimeMillis() / 1000 * 1000 + 2 * 3600_000L);
        // 6300 s is 105 minutes, the same as the duration field.
        p.ending_at = new Date(p.start_at.getTime() + 6300_000L);
        return p;
    }

    static News news(int id, String objectId, String title) {
        News n = new News();
        n.id = id;
        n.object_id = objectId;
        n.title = title;
        n.body = "<p>Texte <b>gras</b></p>";
        // A fixed timestamp keeps the news independent of the clock.
        n.published = 1700000000L;
        return n;
    }
}
