package com.velnemex.tele.details;

import com.pixplicity.easyprefs.library.Prefs;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.application.HomeConfiguration;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.io.volley.RequestHandler;
import com.velnemex.tele.model.PhotoForGallery;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.packages.Channel;
import com.velnemex.tele.model.programs.Program;
import com.velnemex.tele.model.programs.Topic;
import com.velnemex.tele.utils.ImageUtils;

import java.util.Date;

/** Data and clean singletons for the detail screens' tests. */
final class Fixtures {

    private Fixtures() {
    }

    static void reset() {
        TestUtils.resetSingleton(Datas.class, "mInstance");
        TestUtils.resetSingleton(RequestHandler.class, "mInstance");
        TestUtils.resetSingleton(ImageUtils.class, "sPicasso");
        HomeConfiguration.get().setReplayMode(false);
        Topic topic = new Topic();
        topic.id = 5;
        topic.name = "Cinéma";
        Datas.getInstance().setTopics(new Topic[]{topic});
    }

    /** What a successful log-in leaves in the preferences. */
    static void logIn() {
        Prefs.putString("prefs_login_user_id", "u1");
    }

    /** Starts in two hours, package 3, third_part_id 42, channel "Canal 7". */
    static Program program() {
        Program p = new Program();
        p.third_part_id = 42;
        p.package_id = 3;
        p.title = "Titre";
        p.summary = "Résumé";
        p.thematic_id = 5;
        p.duration = 105;
        p.start_at = new Date(System.currentTimeMillis() + 2 * 3600_000L);
        p.ending_at = new Date(p.start_at.getTime() + 105 * 60_000L);
        p.channel = new Channel();
        p.channel.third_part_id = 7;
        p.channel.label = "Canal 7";
        return p;
    }

    static Program.Replay replay(String title, String url) {
        Program.Replay r = new Program.Replay();
        r.title = title;
        r.url = url;
        return r;
    }

    static PhotoForGallery photo(String name, String caption) {
        PhotoForGallery photo = new PhotoForGallery();
        photo.name = name;
        photo.caption = caption;
        return photo;
    }

    static News news(int id, String objectId, String title) {
        News n = new News();
        n.id = id;
        n.object_id = objectId;
        n.title = title;
        n.author = "Camille";
        n.body = "<p>Texte <b>gras</b></p>";
        n.published = 1700000000L;
        return n;
    }
}
