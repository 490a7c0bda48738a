/*
 * Robolectric tests for the file picker activity, started with a get-content request for any type.
 * Each test runs over a temporary tree set as the storage root: folder docs holding a.txt and
 * b.txt, plus top.txt, each file holding its own relative path as text. Every UI action is
 * followed by settle(), which pumps the main looper until the loading indicator stays hidden. The
 * names and tap helpers read and click list rows by entry name. The tests cover browsing, jumping
 * to locations, searching, the floating menu, returning a two-file selection and cancelling.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import entries.FileEntry;
import keystore.AndroidKeyStoreProvider;
import settings.Settings;

@RunWith(RobolectricTestRunner.class)
public class ZSelectFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ZSelectFile sf;

	@Before
	public void start() throws Exception
	{
		AndroidKeyStoreProvider.install();
		// The file contents are their relative paths, so returnsTheTwoSelectedFiles can tell which
		// file each returned URI opens.
		final File root = tmp.newFolder("root");
		new File(root, "docs").mkdir();
		for (String name : new String[] {"docs/a.txt", "docs/b.txt", "top.txt"})
			Files.write(new File(root, name).toPath(), name.getBytes());
		Settings.storageRoot = root.getPath();
		// The tree must exist and the storage root must be set before the activity is built, since
		// setup() starts the first listing.
		sf = Robolectric.buildActivity(ZSelectFile.class, new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")).setup().get();
		settle();
	}

	private void settle() throws Exception
	{
		// Resetting i to 0 while pbLoading shows means the loop ends only after about twenty
		// straight hidden passes. The 5 ms sleep in the update step gives background loading time
		// to post its results; the test timeout bounds a spinner that never hides.
		for (int i = 0; i < 20; i++, Thread.sleep(5))
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (sf.findViewById(R.id.pbLoading).getVisibility() == View.VISIBLE)
				i = 0;
		}
	}

	private String names()
	{
		final ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < sf.listView.getCount(); i++)
			names.add(((FileEntry) sf.listView.getItemAtPosition(i)).name);
		return names.toString();
	}

	private void tap(String name) throws Exception
	{
		// Every row with a matching name is clicked, and a missing name clicks nothing but still
		// settles. A null view is passed, with the position doubling as the id.
		for (int i = 0; i < sf.listView.getCount(); i++)
			if (((FileEntry) sf.listView.getItemAtPosition(i)).name.equals(name))
				sf.listView.performItemClick(null, i, i);
		settle();
	}

	private void click(ListView list, int position) throws Exception
	{
		list.performItemClick(null, position, position);
		settle();
	}

	@Test(timeout = 60000)
	public void browsesFolders() throws Exception
	{
		assertEquals("[docs, top.txt]", names());
		tap("docs");
		assertEquals("[a.txt, b.txt]", names());
		assertEquals("docs", ((TextView) sf.findViewById(R.id.nTitle)).getText().toString());
		sf.onBackPressed();
		settle();
		assertEquals("[docs, top.txt]", names());
	}

	@Test(timeout = 60000)
	public void goesToALocationFromThePathPopupAndTheLocationsList() throws Exception
	{
		tap("docs");
		sf.pathView.performClick();
		click(ShadowListPopupWindow.getLatestListPopupWindow().getListView(), 0);
		assertEquals("[docs, top.txt]", names());
		tap("docs");
		sf.fabMenu.performClick();
		click(sf.findViewById(R.id.lvLocations), 0);
		assertEquals("[docs, top.txt]", names());
		// Choosing a location also has to close the floating menu that opened the locations list.
		assertFalse(sf.fabMenu.isOpened());
	}

	@Test(timeout = 60000)
	public void searchesByNameAndSaysWhenNothingIsFound() throws Exception
	{
		tap("docs");
		sf.findViewById(R.id.bSearch).performClick();
		assertEquals(View.VISIBLE, sf.searchView.getVisibility());
		assertTrue(sf.listState.isSearchMode());
		sf.searchView.setQuery("b.t", true);
		settle();
		assertEquals("[b.txt]", names());
		sf.searchView.setQuery("zzz", true);
		settle();
		assertEquals("[]", names());
		// Typing "zzz" empties the list and sets the empty-view text, while "b.t" above matched
		// only b.txt.
		assertEquals("File not found", ((TextView) sf.findViewById(R.id.tvEmpty)).getText().toString());
		// Clearing the query and iconifying leaves search mode, which restores the folder's full
		// listing.
		sf.searchView.setQuery("", false);
		sf.searchView.setIconified(true);
		settle();
		assertFalse(sf.listState.isSearchMode());
		assertEquals(View.GONE, sf.searchView.getVisibility());
		assertEquals("[a.txt, b.txt]", names());
	}

	@Test(timeout = 60000)
	public void opensTheFabMenuOverADimmedBackgroundThatClosesIt() throws Exception
	{
		final View bg = sf.findViewById(R.id.ibActionBg);
		sf.fabMenu.performClick();
		assertTrue(sf.fabMenu.isOpened());
		assertEquals(View.VISIBLE, bg.getVisibility());
		bg.performClick();
		assertFalse(sf.fabMenu.isOpened());
		assertEquals(View.GONE, bg.getVisibility());
	}

	@Test(timeout = 60000)
	public void returnsTheTwoSelectedFiles() throws Exception
	{
		tap("docs");
		tap("a.txt");
		tap("b.txt");
		// a.txt is tapped three times in all; with b.txt, exactly two files are expected back, in
		// the order a then b.
		tap("a.txt");
		tap("a.txt");
		sf.findViewById(R.id.bSelect).performClick();
		assertTrue(sf.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sf).getResultCode());
		final ClipData clip = shadowOf(sf).getResultIntent().getClipData();
		assertEquals(2, clip.getItemCount());
		for (int i = 0; i < 2; i++)
			assertEquals("docs/" + "ab".charAt(i) + ".txt", new String(sf.getContentResolver().openInputStream(clip.getItemAt(i).getUri()).readAllBytes()));
	}

	@Test(timeout = 60000)
	public void backingOutReturnsNoChoice() throws Exception
	{
		tap("docs");
		tap("a.txt");
		// The first back only leaves docs; the second finishes with no result even though a.txt
		// was selected.
		sf.onBackPressed();
		settle();
		sf.onBackPressed();
		assertTrue(sf.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sf).getResultCode());
		assertNull(shadowOf(sf).getResultIntent());
	}
}
