/*
 * Runs CpdTasksActivity through the helpers of DownloadTasksActivityTest, imported statically. One
 * test checks the five listed ids and that tapping row 2002 opens details with the start label. It
 * then sends row 1001 through the full download-to-install flow for com.example.reader. The other
 * test checks the not-logged-in toast and a failed download for row 1003, after which the local
 * task row is gone while the server status stays at 1.
 */
package com.bralevo.shiwan.activity;

import static com.bralevo.shiwan.activity.DownloadTasksActivityTest.*;
import static org.junit.Assert.*;

import com.bralevo.shiwan.AppTestRunner;
import com.bralevo.shiwan.R;
import com.bralevo.shiwan.TestSupport;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.database.TaskDbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The CPD list against the stand-in: its own rows, download and detail screen. */
@RunWith(AppTestRunner.class)
public class CpdTasksActivityTest {

	@Test
	public void rowsOfTheCatalogueAndAnOpOneRowDownloadsToInstall() {
		String user = TestSupport.newUser();
		CpdTasksActivity a = open(CpdTasksActivity.class, true);
		// This list holds only these five ids; the 7xxx and 8xxx rows of the download list are
		// absent.
		assertEquals(Arrays.asList("1001", "1002", "1003", "2001", "2002"), ids(a));
		tap(a, "2002", false);
		assertEquals(a.getString(R.string.ad_task_start), details(a).getText().toString());
		downloadsAndInstalls(a, user, "1001", "com.example.reader");
	}

	@Test
	public void noLoginAndARefusedApk() {
		String user = TestSupport.newUser();
		CpdTasksActivity a = open(CpdTasksActivity.class, true);
		// loggedIn is flipped on the shared user info to reach the no-login branch without signing
		// out.
		KoalaApplication.getInstance().getUserInfo().loggedIn = false;
		tap(a, "1003", true);
		assertEquals(a.getString(R.string.no_login), ShadowToast.getTextOfLatestToast());
		KoalaApplication.getInstance().getUserInfo().loggedIn = true;
		row(a, "1003").ad_icon = ""; // no icon: the download starts all the same and the dialog closes
		tap(a, "1003", true);
		TestSupport.waitFor("failure toast", () -> ("悦听音乐" + a.getString(R.string.download_error)).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(TaskDbUtils.queryTask(a, "com.example.music"));
		TestSupport.waitFor("row to download", () -> a.getString(R.string.btn_state_download).equals(row(a, "1003").state));
		// The server status was already moved to 1 when the task started, and the failed download
		// leaves it there.
		assertEquals(1, TestSupport.server().taskStatus(user, "1003"));
	}
}
