/*
 * Carries one found record: the block's five tab-separated fields and its block number.
 */
package com.valnono.android.search;

/**
 * Найденная запись
 *
 */
public class SearchElement {

	public String item1;	// Поля блока, разделённые табуляцией 
	public String item2;
	public String item3;
	public String item4;
	public String item5;
	public int blockNum;	// Номер блока 
}
