/*
 * Checks the main screen as it opens, the playlist built from its resource arrays, and the play
 * request sent when a row is tapped. It also checks time formatting and how AspectRatioImageView
 * sizes a 200×100 drawable from its adjust mode and from a ratio of a named ancestor. Each screen
 * test starts its own AppHost, so no screen state carries between tests.
 */
package com.lorridex.ngitungcintaDJ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void screenOpensWithIdleControls() {
        AppHost host = AppHost.start();
        assertEquals("DJ Tracks", host.activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.play).getVisibility());
        // With nothing playing only the play button shows, both times read 0:00 and the seek bar
        // is disabled.
        assertEquals(View.GONE, host.activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) host.activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) host.activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(host.activity.getString(R.string.no_track),
                ((TextView) host.activity.findViewById(R.id.track_title)).getText().toString());
        assertFalse(host.activity.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void playlistFromArraysHasOneItemPerEntryOfItsKind() {
        AppHost host = AppHost.start();
        Resources res = host.activity.getResources();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.activity);
        // Files, titles, descriptions and types are passed as separate arrays; the build gives one
        // item per entry, five here.
        builder.setTrackArrays(res.getStringArray(R.array.Audio593999_track_files),
                res.getStringArray(R.array.Audio593999_track_titles),
                res.getStringArray(R.array.Audio593999_track_descriptions),
                res.getStringArray(R.array.Audio593999_track_types));
        Playlist playlist = builder.build();
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        // The asset at 0 is not offered for download, while the remote track at 2 is.
        assertFalse(playlist.getItem(0).isDownloadable());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        // A live stream is not downloadable either.
        assertFalse(playlist.getItem(3).isDownloadable());
        assertEquals(AudioItem.Type.PLAYLIST, playlist.getItem(4).type);
        // -1 means no track is current until one is chosen.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void tappingARowAsksThePlayerForThatTrack() {
        AppHost host = AppHost.start();
        RecyclerView recycler = (RecyclerView) host.activity.findViewById(R.id.recycler);
        // Clicking the second row sends the player service a PLAY intent with index 1.
        recycler.getChildAt(1).performClick();
        Intent play = host.shadowApp.getNextStartedService();
        assertEquals("com.lorridex.ngitungcintaDJ.audio.action.PLAY", play.getAction());
        // The -1 default makes a missing extra fail rather than pass as 0.
        assertEquals(1, play.getIntExtra("com.lorridex.ngitungcintaDJ.extra.TRACK_INDEX", -1));
    }

    @Test
    public void timesShowHoursOnlyFromAnHourUp() {
        // Milliseconds are cut to whole seconds: 5999 ms is 5 s, shown as "0:05".
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // 3601000 ms is an hour and one second, so the hour field appears as "1:00:01", while
        // 3599000 ms just below stays "59:59".
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }

    // A 200x100 drawable measured by the view's adjust mode
    private static int[] measure(String adjust, int widthSpec, int heightSpec) {
        // The activity is built but not created and serves only as a context for the view and its
        // attributes.
        AspectRatioImageView view = new AspectRatioImageView(Robolectric.buildActivity(Audio593999.class).get(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The two specs are passed as given, so each call chooses which side is fixed and which is
        // free.
        view.measure(widthSpec, heightSpec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewSizesByItsAdjustMode() {
        int exactly = View.MeasureSpec.EXACTLY;
        int atMost = View.MeasureSpec.AT_MOST;
        // Width given: the height follows the drawable's ratio
        int[] size = measure("width", View.MeasureSpec.makeMeasureSpec(300, exactly), View.MeasureSpec.makeMeasureSpec(1000, atMost));
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
        // Height given: the width follows
        size = measure("height", View.MeasureSpec.makeMeasureSpec(1000, atMost), View.MeasureSpec.makeMeasureSpec(50, exactly));
        assertEquals(100, size[0]);
        assertEquals(50, size[1]);
        // Both: the drawable is fitted into the available size
        size = measure("width|height", View.MeasureSpec.makeMeasureSpec(400, atMost), View.MeasureSpec.makeMeasureSpec(400, atMost));
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);
    }

    @Test
    public void aspectRatioImageViewIsCappedByARatioOfItsAncestor() {
        FrameLayout ancestor = new FrameLayout(Robolectric.buildActivity(Audio593999.class).get());
        // The ancestor takes the id that relativeTo names below.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(480, 480));
        AspectRatioImageView view = new AspectRatioImageView(ancestor.getContext(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.relativeTo, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.8").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        ancestor.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        // 0.8 × 480 = 384 is less than the 500 offered, so the width is 384 and the height half of
        // it, 192.
        assertEquals(384, view.getMeasuredWidth());
        assertEquals(192, view.getMeasuredHeight());

        // An id that no ancestor has: the search ends at the window's root and nothing is capped.
        ancestor.removeView(view);
        ancestor.setId(View.NO_ID);
        ((ViewGroup) AppHost.start().activity.findViewById(android.R.id.content)).addView(ancestor);
        ancestor.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        // Uncapped, the fit takes the full 500 in width and half of it, 250, in height.
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(250, view.getMeasuredHeight());
    }
}
