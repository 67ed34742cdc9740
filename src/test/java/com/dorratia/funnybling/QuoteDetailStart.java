package com.dorratia.funnybling;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts QuoteDetail under Robolectric, the Android host here, as the clip list would:
 * mvn -q test -Dtest=QuoteDetailStart -Durl=<clip url> -Dtitle=<name>
 * It gives the player the clip's media info, runs the main looper until the clip plays (at most
 * ten seconds) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteDetailStart {
    @Test
    public void start() throws InterruptedException {
        String url = System.getProperty("url");
        String title = System.getProperty("title", "Clip");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuoteDetail.class)
                .putExtra("url", url).putExtra("title", title).putExtra("position", 0).putExtra("sound", 0);
        QuoteDetail screen = Robolectric.buildActivity(QuoteDetail.class, intent).setup().get();
        View play = screen.findViewById(R.id.play_btn);
        for (int i = 0; i < 200 && !play.isClickable(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("title: " + ((TextView) screen.findViewById(R.id.quote)).getText());
        System.out.println("progress bar visible: " + (screen.findViewById(R.id.custom_progress).getVisibility() == View.VISIBLE));
        System.out.println("clip plays: " + (screen.player != null && screen.player.isPlaying()));
        System.out.println("play clickable: " + play.isClickable());
        System.out.println("flipper child: " + ((ViewFlipper) screen.findViewById(R.id.ViewFlipper01)).getDisplayedChild());
    }
}
