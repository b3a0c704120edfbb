/*
 * Runs CustomSearchManager on the sample raw resources under Robolectric. The tests check the
 * block table, the copy of the text into app storage with its version kept in default shared
 * preferences, and the single-word, multi-word and block-number lookups. Each test opens a fresh
 * manager through open() for the data set named sample. The helpers locate the raw resources, the
 * copied text file and the preferences that the assertions inspect.
 */
package com.valnono.android.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of CustomSearchManager on the sample data set (src/test/res/raw), as an app calls them
 */
@RunWith(RobolectricTestRunner.class)
public class CustomSearchManagerTest {

	/**
	 * The Robolectric application context both builds the manager and resolves the raw resources
	 * the tests compare against.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private CustomSearchManager open() throws Exception {
		return new CustomSearchManager("sample", context);
	}

	/**
	 * Resolves a raw resource id from its name at run time; getIdentifier returns 0 when no such
	 * resource exists.
	 */
	private int rawId(String name) {
		return context.getResources().getIdentifier(name, "raw", context.getPackageName());
	}

	private File copy() {
		return new File(context.getFilesDir(), "sample_txt");
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Keeps the result order, so each assertion checks both which blocks were found and their
	 * sequence.
	 */
	private static List<Integer> blockNums(Vector<SearchElement> found) {
		return found.stream().map(e -> e.blockNum).collect(Collectors.toList());
	}

	@Test
	public void opensDataSet() throws Exception {
		CustomSearchManager manager = open();
		assertEquals(5, manager.blocks.size());
		assertEquals(68, manager.blocks.get(1).begin);
		assertEquals(134, manager.blocks.get(1).end);
		// The copied text must match the raw resource byte for byte.
		assertArrayEquals(context.getResources().openRawResource(rawId("sample_txt")).readAllBytes(),
				Files.readAllBytes(copy().toPath()));
		// The version is stored under the data set's name as key.
		assertEquals("1.0", prefs().getString("sample", null));
	}

	@Test
	public void copiesTextAgainOnlyWhenVersionDiffers() throws Exception {
		open();
		// Reopening with the stored version unchanged must leave this edit in place, which shows
		// that the copy is skipped.
		Files.write(copy().toPath(), "changed".getBytes());
		open();
		assertEquals("changed", new String(Files.readAllBytes(copy().toPath())));
		// A stored version of 0.9 differs from 1.0, so the next open copies the text again: it is
		// back to 380 bytes and the version is rewritten.
		prefs().edit().putString("sample", "0.9").commit();
		open();
		assertEquals(380, copy().length());
		assertEquals("1.0", prefs().getString("sample", null));
	}

	@Test
	public void findWordReturnsBlocksOfEveryMatchingLine() throws Exception {
		// apple, applet and apples stand on adjacent index lines, apple on the first one
		Vector<SearchElement> found = open().findWord("apple", false);
		// The word matches as a prefix: apple gives block 0, applet gives 1 and apples gives 4, in
		// index order.
		assertEquals(Arrays.asList(0, 1, 4), blockNums(found));
		// Fields come from block 0, one per tab-separated column, with the text in item5.
		SearchElement first = found.get(0);
		assertEquals("Apple", first.item1);
		assertEquals("Fruit", first.item2);
		assertEquals("Москва", first.item3);
		assertEquals("2001", first.item4);
		assertEquals("An apple a day keeps the doctor away.", first.item5);
	}

	@Test
	public void onlyTitleLeavesItem5Blank() throws Exception {
		// With the title-only flag, block 3 still fills item4, but item5 is a single space instead
		// of the text.
		SearchElement found = open().findWord("груша", true).get(0);
		assertEquals(3, found.blockNum);
		assertEquals("2012", found.item4);
		assertEquals(" ", found.item5);
	}

	@Test
	public void findWordsKeepsOnlyBlocksOfEveryWord() throws Exception {
		CustomSearchManager manager = open();
		// apple gives blocks {0, 1, 4} and pears gives {4}, so only the intersection {4} remains.
		Vector<SearchElement> found = manager.findWords(new Vector<String>(Arrays.asList("apple", "pears")), false);
		assertEquals(Arrays.asList(4), blockNums(found));
		assertEquals("Apples with pears make a fine pie.", found.get(0).item5);
		// both words name block 0 only on the index's first line
		assertEquals(Arrays.asList(0, 1, 4),
				blockNums(manager.findWords(new Vector<String>(Arrays.asList("app", "apple")), false)));
		// An empty word list yields no records rather than every block.
		assertTrue(manager.findWords(new Vector<String>(), false).isEmpty());
	}

	@Test
	public void fetchBlocksReturnsRecordsInBlockOrder() throws Exception {
		// The HashSet's order does not matter; the results come back sorted as 2, then 3.
		Vector<SearchElement> found = open().fetchBlocks(new HashSet<Integer>(Arrays.asList(3, 2)), false);
		assertEquals(Arrays.asList(2, 3), blockNums(found));
		assertEquals("Яблоко", found.get(0).item1);
		assertEquals("Сладкая груша и яблоко.", found.get(1).item5);
	}

	@Test
	public void fetchBlockReturnsRecord() throws Exception {
		SearchElement found = open().fetchBlock(1);
		assertEquals(1, found.blockNum);
		assertEquals("Applet", found.item1);
		assertEquals("A small program that runs inside another.", found.item5);
	}

	@Test
	public void fetchBlockWrapsAroundAtBothEnds() throws Exception {
		CustomSearchManager manager = open();
		// Index -1 wraps to the last block (4), and 5, equal to the block count, wraps to block 0.
		assertEquals(4, manager.fetchBlock(-1).blockNum);
		assertEquals("Apples and pears", manager.fetchBlock(-1).item1);
		assertEquals(0, manager.fetchBlock(5).blockNum);
		assertEquals("Apple", manager.fetchBlock(5).item1);
	}

	@Test
	public void readFileEndsEveryLineWithSeparator() throws Exception {
		// Each index line is a word, a tab, then its space-separated block numbers; яблоко points
		// to both 2 and 3.
		String expected = "apple\t0\napplet\t1\napples\t4\nгруша\t3\npears\t4\nяблоко\t2 3\n";
		// Every line, the last included, ends with the platform separator, so the expected text is
		// converted with System.lineSeparator.
		assertEquals(expected.replace("\n", System.lineSeparator()), open().readFile(rawId("sample_idx")));
	}
}
