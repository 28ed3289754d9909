/*
 * Builds HomeTvActivity in a television configuration and checks the rows its fragment fills from
 * StubServers, the card selection, and the launch of PlaybackTvActivity on a click. findCard walks
 * the window's view tree to the first shown card with a given title. titles reads a row's adapter
 * items, which are programs or news. The test waits for both the rows and the drawn card, then
 * focuses and clicks the card. Finally it builds the playback activity from the intent the click
 * started.
 */
package com.velnemex.tele.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.velnemex.tele.R;
import com.velnemex.tele.StubServers;
import com.velnemex.tele.TestUtils;
import com.velnemex.tele.androidtv.datas.DatasTv;
import com.velnemex.tele.androidtv.presenter.BaseTvCardView;
import com.velnemex.tele.androidtv.ui.HomeTvActivity;
import com.velnemex.tele.androidtv.ui.PlaybackTvActivity;
import com.velnemex.tele.androidtv.ui.SecondHalfFragment;
import com.velnemex.tele.application.Constant;
import com.velnemex.tele.io.Datas;
import com.velnemex.tele.model.news.News;
import com.velnemex.tele.model.programs.Program;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 15: the TV home's rows from the stub server, a selection and a click that plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class HomeTvActivityTest {

    /**
     * Both data singletons are cleared and package 1 is selected, because the rows depend on the
     * selected package.
     */
    @Before
    public void setUp() {
        StubServers.up();
        TestUtils.resetSingleton(DatasTv.class, "mInstance");
        TestUtils.resetSingleton(Datas.class, "mInstance");
        Datas.getInstance().setSelectedPackageId(1);
    }

    private static List<String> titles(ListRow row) {
        List<String> titles = new ArrayList<>();
        ObjectAdapter items = row.getAdapter();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // Any item that is not a Program is cast to News, so another item type would throw a
            // ClassCastException.
            titles.add(item instanceof Program ? ((Program) item).title : ((News) item).title);
        }
        return titles;
    }

    /**
     * Depth-first search. isShown() skips cards that are not visible on screen, so the card it
     * returns can take focus and clicks.
     */
    private static BaseTvCardView findCard(View view, String title) {
        if (view instanceof BaseTvCardView && view.isShown()
                && title.equals(((TextView) view.findViewById(R.id.tv_card_title)).getText().toString())) {
            return (BaseTvCardView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BaseTvCardView card = findCard(((ViewGroup) view).getChildAt(i), title);
                if (card != null) {
                    return card;
                }
            }
        }
        return null;
    }

    @Test
    public void rowsOfTonightsVideosAndAClickPlaysTheItem() {
        // Checks that the television qualifier made Constant.IS_TV true before the TV screen is
        // built.
        assertTrue(Constant.IS_TV);
        HomeTvActivity activity = Robolectric.buildActivity(HomeTvActivity.class).setup().get();
        // Looked up through the framework FragmentManager by the id of the rows container.
        SecondHalfFragment fragment = (SecondHalfFragment) activity.getFragmentManager().findFragmentById(R.id.tv_rows_fragment);
        // The adapter can be set before the cards are laid out, so the wait also requires the card
        // to be shown.
        TestUtils.await(() -> fragment.getAdapter() != null
                && findCard(activity.getWindow().getDecorView(), "New York, unité spéciale") != null);

        ObjectAdapter rows = fragment.getAdapter();
        // Three rows: the two parts of tonight, then the news videos.
        assertEquals(3, rows.size());
        ListRow first = (ListRow) rows.get(0);
        ListRow second = (ListRow) rows.get(1);
        ListRow news = (ListRow) rows.get(2);
        assertEquals("Ce soir, 1re partie", first.getHeaderItem().getName());
        // Package 1 has no Canal+; Enquêtes de région has no video.
        assertEquals(List.of("Anatomie d'une chute", "Meurtres à Colmar", "Koh-Lanta", "Envoyé spécial", "Top Chef"), titles(first));
        assertEquals("Ce soir, 2e partie", second.getHeaderItem().getName());
        assertEquals(List.of("Gomorra", "New York, unité spéciale", "Top Chef : Dernière chance", "Complément d'enquête"), titles(second));
        assertEquals("Vidéos de l'actualité", news.getHeaderItem().getName());
        assertEquals(4, news.getAdapter().size());
        TextView selected = activity.findViewById(R.id.tv_selected_title);
        // The first card of the first row is selected when the screen opens.
        assertEquals("Anatomie d'une chute", selected.getText().toString());

        BaseTvCardView card = findCard(activity.getWindow().getDecorView(), "New York, unité spéciale");
        // Moving focus changes the selection, and the title view updates later, so the test waits
        // for it.
        card.requestFocus();
        TestUtils.await(() -> "New York, unité spéciale".equals(selected.getText().toString()));
        card.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackTvActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries type 1 and the program under PROGRAMS_SECOND_PART, which matches the
        // row the card came from.
        assertEquals(1, intent.getIntExtra(PlaybackTvActivity.TYPE, -1));
        Program program = Parcels.unwrap(intent.getParcelableExtra(PlaybackTvActivity.PROGRAMS_SECOND_PART));
        assertEquals("New York, unité spéciale", program.title);

        PlaybackTvActivity playback = Robolectric.buildActivity(PlaybackTvActivity.class, intent).setup().get();
        VideoView videoView = playback.findViewById(R.id.videoView);
        // The playback screen starts the program's video content right after setup.
        assertEquals(program.video.content, shadowOf(videoView).getVideoPath());
        assertTrue(videoView.isPlaying());
    }
}
