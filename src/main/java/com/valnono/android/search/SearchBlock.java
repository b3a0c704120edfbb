/*
 * Holds the start and end byte offsets of one block in the _txt file, for example 68 and 134 for
 * block 1.
 */
package com.valnono.android.search;

import java.io.Serializable;

/**
 * Блок индексированного текстового файла
 *
 */
public class SearchBlock implements Serializable {

	private static final long serialVersionUID = 1L;

	public int begin;		// Позиция начала блока в файле _txt (в байтах) 
	public int end;			// Позиция конца блока в файле _txt (в байтах) 
}
