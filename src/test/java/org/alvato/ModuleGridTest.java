/*
 * Robolectric tests of the module grid screen: the order of its entries, what tapping an entry
 * starts, the version dialog, the screens for modules that are not installed, and the about and
 * help menus. Each test builds fresh activities with setup(), which runs the activity through its
 * start-up callbacks, so the grid is filled before any assertion. The names helper reads the grid
 * adapter that those assertions compare against. Started screens are read back from the shadow's
 * queue of started intents. Only the last test also opens the contact list screen.
 */
package org.alvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ModuleGridTest {

	/**
	 * Collects each adapter item's getNom in adapter order; each item must be a Module or the cast
	 * fails.
	 */
	private static List<String> names(ModuleListActivity activity) {
		ListAdapter adapter = ((GridView) activity.findViewById(R.id.gvModule)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Module) adapter.getItem(i)).getNom());
		}
		return names;
	}

	@Test
	public void gridListsAddressBookThenPlaceholders() {
		ModuleListActivity activity = Robolectric.buildActivity(ModuleListActivity.class).setup().get();
		assertEquals(Arrays.asList("Address book", "Timesheets", "Expenses", "Products", "Notes",
				"Dashboard", "Purchase", "Sales", "Project"), names(activity));

		GridView grid = (GridView) activity.findViewById(R.id.gvModule);
		// Clicks position 0, Address book, with a null view and id 0. The test expects the grid to
		// start StartContact and to finish itself, so Back does not return to the grid.
		grid.performItemClick(null, 0, 0);
		assertEquals(StartContact.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installedModuleReplacesItsPlaceholderAndOpens() {
		// Registers an installed package and a resolve entry for ACTION_PICK_MODULE, so the grid's
		// query for that action finds one module. Its label, Timesheets, matches a placeholder's
		// name.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = "org.example.timesheets";
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(pm).installPackage(info);
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = info.packageName;
		resolve.activityInfo.name = "org.example.timesheets.Main";
		resolve.activityInfo.applicationInfo = info.applicationInfo;
		resolve.nonLocalizedLabel = "Timesheets";
		shadowOf(pm).addResolveInfoForIntent(new Intent(ModuleListActivity.ACTION_PICK_MODULE), resolve);

		ModuleListActivity activity = Robolectric.buildActivity(ModuleListActivity.class).setup().get();
		// The list is the same nine names as without the package, so the installed module takes
		// its placeholder's slot at index 1 instead of adding an entry.
		assertEquals(Arrays.asList("Address book", "Timesheets", "Expenses", "Products", "Notes",
				"Dashboard", "Purchase", "Sales", "Project"), names(activity));
		// Only the package name shows that index 1 now holds the installed module.
		assertEquals(info.packageName, ((Module) ((GridView) activity.findViewById(R.id.gvModule)).getAdapter().getItem(1)).getPackageName());

		((GridView) activity.findViewById(R.id.gvModule)).performItemClick(null, 1, 1);
		// Tapping the installed module starts the resolved activity by its component. Unlike the
		// address book, the grid stays open.
		assertEquals(new ComponentName(info.packageName, "org.example.timesheets.Main"),
				shadowOf(activity).getNextStartedActivity().getComponent());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void versionDialogShowsOncePerVersionCode() {
		Robolectric.buildActivity(ModuleListActivity.class).setup();
		// The first launch shows the "What is new" dialog.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(first);
		assertEquals("What is new", shadowOf(first).getTitle().toString());

		// Clears the recorded dialogs, so the null check below sees only dialogs from the second
		// launch, whose version code has not changed.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(ModuleListActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Raises the app's own version code in the shadow package manager. The next launch shows
		// the dialog again, so it appears once for each version code.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("org.alvato").versionCode = 2;
		Robolectric.buildActivity(ModuleListActivity.class).setup();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void storeLinkWithoutAnswerShowsScreenshot() throws Exception {
		ModuleListActivity modules = Robolectric.buildActivity(ModuleListActivity.class).setup().get();
		((GridView) modules.findViewById(R.id.gvModule)).performItemClick(null, 5, 5);
		Intent dashboard = shadowOf(modules).getNextStartedActivity();
		assertEquals(DashboardLink.class.getName(), dashboard.getComponent().getClassName());
		final Activity activity = Robolectric.buildActivity(DashboardLink.class, dashboard).setup().get();
		// The screenshot view appears only after the screen's own work, so the test polls the main
		// looper until it exists. The download text is then expected to be absent.
		ServerSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.ivDashboardScreen) != null;
			}
		});
		assertNotNull(activity.findViewById(R.id.ivDashboardScreen));
		assertNull(activity.findViewById(R.id.tvDownload_dashboard));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenGetsTheTabletScreenshot() throws Exception {
		final Activity activity = Robolectric.buildActivity(NoteLink.class).setup().get();
		ServerSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.ivNote) != null;
			}
		});
		assertEquals(R.drawable.notes_printscreentab,
				shadowOf(((ImageView) activity.findViewById(R.id.ivNote)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aboutAndHelpOpenFromTheirMenus() {
		ModuleListActivity modules = Robolectric.buildActivity(ModuleListActivity.class).setup().get();
		// The about menu item starts AboutActivity, whose layout must contain the version view.
		shadowOf(modules).clickMenuItem(R.id.about);
		Intent about = shadowOf(modules).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(R.id.tvVersion));

		ContactListv7 contacts = Robolectric.buildActivity(ContactListv7.class).setup().get();
		// On the contact list, the item with id Menu.NONE + 2 opens Help.
		shadowOf(contacts).clickMenuItem(Menu.NONE + 2);
		Intent help = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Help.class.getName(), help.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(Help.class, help).setup().get().findViewById(R.id.tvhelpSoc));
	}
}
