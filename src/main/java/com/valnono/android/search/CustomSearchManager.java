package com.valnono.android.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Поиск по индексированному текстовому файлу
 *
 */
public class CustomSearchManager {

	String idxString = null;				// Индекс файла 
	Vector<SearchBlock> blocks = null;		// Список позиций начала/конца блоков 
	String baseName = null;					// Базовое имя файла (без расширения) 
	Context context = null;					// Приложение-владелец менеджера 
	
	/**
	 * Менеджер поиска
	 * @param baseFile		Базовое имя файла (без расширения)
	 * @param aContext		Приложение-владелец менеджера
	 */
	public CustomSearchManager(String baseFile, Context aContext) throws IOException, ClassNotFoundException {
		
		baseName = baseFile;
		context = aContext;
		
		// Чтение файла _blk с позициями блоков 
		if(blocks == null)
		{
			blocks = new Vector<SearchBlock>();
            final InputStream inputStream = aContext.getResources().openRawResource(
            		aContext.getResources().getIdentifier(baseFile+"_blk", "raw", aContext.getPackageName()));

            ObjectInputStream fin = new ObjectInputStream(inputStream);
            // The _blk resource holds a serialized Vector<SearchBlock>, and a block number is its
            // index in that vector.
            blocks = (Vector<SearchBlock>) fin.readObject();
            fin.close();
            inputStream.close();
		}
		
		// Копирование файла _txt во внутреннюю память 
		try {
	        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	String versionNamePref = prefs.getString(baseFile, "NULL");
	        String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			
			File file = new File(aContext.getFilesDir().getPath()+ "/" + baseFile+"_txt");
			// Copies again when the file is missing or the app version has changed. The "NULL"
			// default never equals a real versionName, so the first run always copies.
			if(!file.exists() || !versionNamePref.equals(versionName))
			{
				InputStream myInput = aContext.getResources().openRawResource(
	            		aContext.getResources().getIdentifier(baseFile+"_txt", "raw", aContext.getPackageName()));
				OutputStream myOutput = new FileOutputStream(aContext.getFilesDir().getPath()+"/"+baseFile+"_txt");
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer))>0){
					myOutput.write(buffer, 0, length);
				}

				myOutput.flush();
				myOutput.close();
				myInput.close();

		        // The version is stored only after a full copy, so a copy that throws is tried
		        // again on the next start.
		        prefs.edit().putString(baseFile, versionName).commit();
			}
	    } catch (PackageManager.NameNotFoundException e1) {			
		}
	}

	/**
	 * Поиск слова
	 * @param aWord			Искомое слово
	 * @param onlyTitle		Учитывать только заголовок
	 * @return Список найденных записей
	 */
	public Vector<SearchElement> findWord(String aWord, boolean onlyTitle) throws IOException, ClassNotFoundException 
	{
		// The index is read once and reused by later searches on this manager.
		if(idxString == null)
		{
			idxString = readFile(context.getResources().getIdentifier(baseName+"_idx", "raw", context.getPackageName()));
		}
		// Matches an index line that contains aWord before its tab. Group 2 holds that line's
		// block numbers, separated by spaces. aWord is inserted as a regex, not as literal text.
		// A line starts at the text's start or after a newline. The closing newline is looked at,
		// not taken, so the next line can start a match too.
		Pattern aPattern = Pattern.compile("(?:^|\\n)([^\\n]*?"+aWord+".*?)\\t(.*?)(?=\\n)", Pattern.DOTALL);
		Matcher m = aPattern.matcher(idxString);
		
		HashSet<Integer> blockNums = new HashSet<Integer>();
		
		while (m.find())
		{
			String blockStr = m.group(2);	
			StringTokenizer aStringTokenizer = new StringTokenizer(blockStr, " ", false);
			while(aStringTokenizer.hasMoreTokens())
			{
				// Every token must be a decimal integer, or NumberFormatException is thrown.
				int block = Integer.valueOf(aStringTokenizer.nextToken());	
				blockNums.add(block);
			}
		}
		
		return fetchBlocks(blockNums, onlyTitle);
	}
	
	/**
	 * Поиск слов (в одном из блоков должны присутствовать их все)
	 * @param words			Вектор искомых слов
	 * @param onlyTitle		Учитывать только заголовок
	 * @return Список найденных записей
	 */
	public Vector<SearchElement> findWords(Vector<String> words, boolean onlyTitle) throws IOException, ClassNotFoundException
	{
		HashSet<Integer> blockNums = new HashSet<Integer>();
		Vector<HashSet<Integer>> blockNumsVector = new Vector<HashSet<Integer>>();
		
		// Найти данные отдельных слов 
		for(String aWord: words)
		{
			if(idxString == null)
			{
				idxString = readFile(context.getResources().getIdentifier(baseName+"_idx", "raw", context.getPackageName()));
			}
			
			Pattern aPattern = Pattern.compile("(?:^|\\n)([^\\n]*?"+aWord+".*?)\\t(.*?)(?=\\n)", Pattern.DOTALL);
			Matcher m = aPattern.matcher(idxString);
			
			blockNumsVector.add(new HashSet<Integer>());
			
			while (m.find())
			{
				String blockStr = m.group(2);	
				StringTokenizer aStringTokenizer = new StringTokenizer(blockStr, " ", false);
				while(aStringTokenizer.hasMoreTokens())
				{
					int block = Integer.valueOf(aStringTokenizer.nextToken());	
					blockNumsVector.lastElement().add(block);
				}
			}
		}
		
		// Оставить только те блоки в которые вошли все искомые слова 
		if(blockNumsVector.size() > 0)
		{
			// Keeps only numbers from the first word's set that appear in every other set. An
			// empty word list gives an empty result, and a single word keeps all of its blocks.
			HashSet<Integer> aBlockNums = blockNumsVector.firstElement();
			for(int aNum: aBlockNums)
			{
				boolean flag = true;
				for(int i=1; i<blockNumsVector.size(); i++)
				{
					if(!blockNumsVector.get(i).contains(aNum))
					{
						flag = false;
						break;
					}
				}
				if(flag)
				{
					blockNums.add(aNum);
				}
			}
		}
		
		return fetchBlocks(blockNums, onlyTitle);
	}

	/**
	 * Извлечение блоков и формирование результатов поиска
	 * @param blockNums		Список номеров блоков
	 * @param onlyTitle		Учитывать только заголовок
	 * @return Список найденных записей
	 */
	public Vector<SearchElement> fetchBlocks(HashSet<Integer> blockNums, boolean onlyTitle) throws IOException, ClassNotFoundException
	{
		Vector<SearchElement> aRet = new Vector<SearchElement>();
		
		if(blockNums.size() > 0)
		{
			File file = new File(context.getFilesDir().getPath()+ "/" + baseName+"_txt"); 
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			// Сортировка блоков 
			Set<Integer> sortedBlockNums = new TreeSet<Integer>(blockNums);
			for(int aBlockNum: sortedBlockNums)
			{
				int begin = blocks.get(aBlockNum).begin;
				int end = blocks.get(aBlockNum).end;
				
				// begin and end are byte offsets into the copied _txt file. The bytes are decoded
				// as UTF-8 only after being read.
				byte[] aBuf = new byte[end-begin];
				raf.seek(begin);
				raf.read(aBuf, 0, end-begin);
				String aResult = new String(aBuf, "UTF-8");
				
				// StringTokenizer treats consecutive tabs as one, so an empty field shifts later
				// fields left. Missing trailing fields become " ".
				StringTokenizer aStringTokenizer = new StringTokenizer(aResult, "\t", false);
				if(aStringTokenizer.hasMoreTokens())
				{
					SearchElement aSearchElement = new SearchElement();					
					String aToken = aStringTokenizer.nextToken();
					aSearchElement.item1 = aToken;
					aToken = (aStringTokenizer.hasMoreTokens()) ? aStringTokenizer.nextToken(): " ";	
					aSearchElement.item2 = aToken;
					aToken = (aStringTokenizer.hasMoreTokens()) ? aStringTokenizer.nextToken(): " ";
					aSearchElement.item3 = aToken;
					aToken = (aStringTokenizer.hasMoreTokens()) ? aStringTokenizer.nextToken(): " ";
					aSearchElement.item4 = aToken;
					if(onlyTitle)
					{
						// With onlyTitle, the fifth field is neither read nor returned.
						aSearchElement.item5 = " ";
					}
					else
					{
						aToken = (aStringTokenizer.hasMoreTokens()) ? aStringTokenizer.nextToken(): " ";
						aSearchElement.item5 = aToken;
					}
					
					aSearchElement.blockNum = aBlockNum;
					aRet.add(aSearchElement);
				}
			}
			raf.close();
		}
		
		
		return aRet;
	}
	
	public SearchElement fetchBlock(int blockNum) throws IOException, ClassNotFoundException
	{
		SearchElement aRet = new SearchElement();		
		
		File file = new File(context.getFilesDir().getPath()+ "/" + baseName+"_txt"); 
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		
		// Wraps around: any negative number selects the last block and any number at or beyond the
		// size selects block 0. With 10 blocks, -1 gives 9 and 10 gives 0.
		if(blockNum < 0)
		{
			blockNum = blocks.size()-1;
		}
		if(blockNum >= blocks.size())
		{
			blockNum = 0;
		}
		
		int begin = blocks.get(blockNum).begin;
		int end = blocks.get(blockNum).end;
				
		byte[] aBuf = new byte[end-begin];
		raf.seek(begin);
		raf.read(aBuf, 0, end-begin);
		String aResult = new String(aBuf, "UTF-8");
		
		StringTokenizer aStringTokenizer = new StringTokenizer(aResult, "\t", false);
		// If the block has no text, the element keeps its default fields and blockNum.
		if(aStringTokenizer.hasMoreTokens())
		{
			String aToken = aStringTokenizer.nextToken();
			aRet.item1 = aToken;
			aToken = (aStringTokenizer.hasMoreTokens()) ? aStringTokenizer.nextToken(): " ";	
			aRet.item2 = aToken;
			aToken = (aStringTokenizer.hasMoreTokens()) ? aStringTokenizer.nextToken(): " ";
			aRet.item3 = aToken;
			aToken = (aStringTokenizer.hasMoreTokens()) ? aStringTokenizer.nextToken(): " ";
			aRet.item4 = aToken;
			aToken = (aStringTokenizer.hasMoreTokens()) ? aStringTokenizer.nextToken(): " ";
			aRet.item5 = aToken;
			
			aRet.blockNum = blockNum;
		}
					
		raf.close();		
		
		return aRet;
	}

	/**
	 * Чтение файла 
	 * @param aFileID	Идентификатор файла 
	 * @return Содержимое файла
	 */
	public String readFile(int aFileID) throws IOException
	{
			
		InputStream inputStream = context.getResources().openRawResource(aFileID);

		BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream));
		StringBuilder stringBuilder = new StringBuilder();

		String line = null;
		// Each line gets a separator, the last one too, so the final index entry still ends with
		// the newline the search pattern needs. On Android this separator is "\n".
		String ls = System.getProperty("line.separator");
		while( ( line = reader.readLine() ) != null ) {
		    stringBuilder.append( line );
		    stringBuilder.append( ls );
		}

		reader.close();
		inputStream.close();

		return stringBuilder.toString();
	}	
}
