/*
 * Walks the fake-call flow from start to finish. FakeCall rings and shows the stored benefactor's
 * name, relation and number. A long press on the answer area stops the ringtone and opens
 * Fake_Call2 showing the name and relation. A long press on the finish area returns to TrackerNew
 * with FLAG_ACTIVITY_CLEAR_TOP, and both call screens finish.
 */
package com.solnenor.abhayam.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.solnenor.abhayam.R;
import com.solnenor.abhayam.TrackerNew;
import com.solnenor.abhayam.database.DatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FakeCallTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void ringsWithBenefactorAnswerShowsCallEndReturnsToTracker() {
		// Robolectric's shadow media player needs media info registered for a data source before
		// it can play it. This gives the raw ringtone resource a 3000 ms duration and no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.ringtone),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		new DatabaseAdapter(app).benefactorData("9123456780", "Ravi", "ravi@mail.test", "Brother");
		FakeCall call = Robolectric.buildActivity(FakeCall.class).setup().get();
		assertTrue(call.mp.isPlaying());
		assertEquals("Ravi (Brother)", ((TextView) call.findViewById(R.id.nametextView)).getText().toString());
		assertEquals("9123456780", ((TextView) call.findViewById(R.id.numbertextView)).getText().toString());

		call.findViewById(R.id.layPickCall).performLongClick();
		assertFalse(call.mp.isPlaying());
		Intent answered = shadowOf(call).getNextStartedActivity();
		assertEquals(Fake_Call2.class.getName(), answered.getComponent().getClassName());
		// Building Fake_Call2 from the intent FakeCall sent carries that intent's extras into the
		// second screen.
		Fake_Call2 inCall = Robolectric.buildActivity(Fake_Call2.class, answered).setup().get();
		assertEquals("Ravi", ((TextView) inCall.findViewById(R.id.textContact)).getText().toString());
		assertEquals("Brother", ((TextView) inCall.findViewById(R.id.textviewRelation)).getText().toString());

		inCall.findViewById(R.id.LayFinish).performLongClick();
		Intent back = shadowOf(inCall).getNextStartedActivity();
		assertEquals(TrackerNew.class.getName(), back.getComponent().getClassName());
		// This is a bitwise test: the clear-top flag must be set, and other flags may be set too.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(call.isFinishing() && inCall.isFinishing());
	}
}
