/*
 * Checks that Video plays the stream of the channel tapped in Menu, stops on pause and plays again
 * on resume, and that it restarts playback once this device takes a held place.
 */
package es.ralbetia.opentv;

import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends AppTestBase {

    @Test
    public void playsTheStreamStopsOnPauseAndPlaysAgainOnResume() {
        row(menu("ana@example.com", "ana&123").get(), 1).getChildAt(0).performClick();
        ActivityController<Video> video = (ActivityController<Video>) next();
        ShadowVideoView player = shadowOf((VideoView) video.get().findViewById(R.id.videoView));
        // First channel of the second package: the server's stream address gives id 21.
        assertEquals(servidor.host() + "stream/21.m3u8", player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        video.pause();
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        video.resume();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void playsAgainOnceThisDeviceTakesAPlace() {
        // The place dialog for this user is still the latest dialog once Video starts.
        row(menu("luis@example.com", "luis+123").get(), 0).getChildAt(0).performClick();
        ActivityController<Video> video = (ActivityController<Video>) next();
        ShadowVideoView player = shadowOf((VideoView) video.get().findViewById(R.id.videoView));
        // Stopped by hand, so START below can only come from the place being taken.
        video.get().videoView.stopPlayback();
        LinearLayout moviles = dialog().findViewById(R.id.list_moviles);
        moviles.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }
}
