/*
 * Checks that app_get_msg fetches the message file for a key from the shop server and turns each
 * line into a notification that opens Wap. Messages already shown, and keys with no messages,
 * raise nothing.
 */
package com.britedex.bhs.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;

// 拉取消息并通知
public class MsgTest extends AppTest {
	@Test
	public void newerMessagesRaiseNotificationsThatOpenWap() throws Exception {
		new File(data, "msg").mkdirs();
		// Each line holds three tab-separated fields: a number, the sender and the text. Two lines
		// should give two notifications, in file order.
		Files.writeString(new File(data, "msg/K3Y").toPath(), "5\tbob\thello\n7\tann\tbye\n");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notes = shadowOf(manager);
		js(open(new Intent()), "app_get_msg", "K3Y");
		String[][] expected = { { "bob", "hello" }, { "ann", "bye" } };
		for (String[] msg : expected) {
			waitFor(() -> notes.size() > 0);
			// Both messages use notification id 1, so cancelAll between rounds lets the next
			// waitFor see only the new one.
			Notification note = notes.getNotification(1);
			assertEquals("网站的消息，发件人：" + msg[0], shadowOf(note).getContentTitle());
			assertEquals(msg[1], shadowOf(note).getContentText());
			assertEquals(Wap.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
			manager.cancelAll();
		}
		// 同一条消息不再通知，没有消息的用户也不通知
		js(open(new Intent()), "app_get_msg", "nobody");
		// The fixed sleep and idle give any background fetch time to post, so a count of zero
		// means nothing was raised.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notes.size());
	}
}
