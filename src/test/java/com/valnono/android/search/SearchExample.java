/*
 * Splits the -Dwords property into words and prints each sample record that holds them all, one
 * per line.
 */
package com.valnono.android.search;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: prints the records of the sample data set that hold all the words given in -Dwords.
 * Robolectric plays the app's part and supplies the Context; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchExample {

	@Test
	public void printRecords() throws Exception {
		CustomSearchManager manager = new CustomSearchManager("sample", RuntimeEnvironment.getApplication());
		// When the property is empty or missing, split yields one empty string; trimming first
		// keeps leading spaces from adding an empty first word.
		Vector<String> words = new Vector<String>(Arrays.asList(System.getProperty("words", "").trim().split("\\s+")));
		// Each line prints the block number, then the five fields separated by bars.
		for (SearchElement found : manager.findWords(words, false)) {
			System.out.println(found.blockNum + ": " + found.item1 + " | " + found.item2 + " | " + found.item3
					+ " | " + found.item4 + " | " + found.item5);
		}
	}
}
