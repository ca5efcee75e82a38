package LandaVan;

import java.io.DataInputStream;

/**
 * Holds text lines read from resource files. Only the constructor's file sets lineCount, so
 * getLine is bounds-checked against that file alone.
 */
public final class LanguageStrings
{
	private Class classRef;
	private int lineCount;
	private GameCanvas canvas;
	public String[] lines;
	
	
	LanguageStrings(GameCanvas gameCanvas)
	{
		classRef = getClass();
		lineCount = 0;
		lines = null;

		canvas = gameCanvas;
		String filename = "/lang01.txt";
		
		if(!canvas.resourceExists(filename))
		{
			//FAILED TO LOAD LANGUAGE STRINGS FILE
			System.out.println("No languages files found");
			// With no file, lines stays null and lineCount stays 0, so every getLine call returns
			// "NULL".
			return;
		}
		
		//SUCCESS...NOW LOAD ALL THE LINES FROM THE FILE.
		lines = readLines(filename,1);	
	}
	
	//access all lines from top level file (i.e. /lang01.txt)
	public final String getLine(int lineNum)
	{
		// Any index outside the loaded range yields the literal "NULL", and callers test for that
		// string.
		if(lineNum >= lineCount || lineNum < 0)
			return "NULL";
			
		return lines[lineNum];
	}
	
	//read lines from a different file into a string array and return that.
	public final String[] loadLines(String filename)
	{
		// saveCount 0 leaves lineCount as the constructor's file set it.
		return readLines(filename,0);
	}
	
	//read all of the text from a specified resource file, split into lines. The lines are returned.
	//Each line is expected to end with a CR/LF pair.
	private final String[] readLines(String filename, int saveCount)
	{
		//get size of text file
		int i;
		int bytes = -1;
		int lines = 0;

			bytes = canvas.getResourceSize(filename);

		//now read into a byte array, so we can get the text out of it.
		byte[] bytearray = new byte[bytes];

    	DataInputStream datainputstream = new DataInputStream(classRef.getResourceAsStream(filename));
	    try
	    {	
			datainputstream.readFully(bytearray);
	    }
	    catch(Exception exception)
	    {
	    	//ERROR...THIS SHOULD NEVER OCCUR
	       	System.out.println("Error Loading file - THIS SHOULD NEVER OCCUR");
	    }

	    //and close again
	    try
	    {
	    	datainputstream.close();
	    }
		catch(Exception exception1)
		{
		}

		System.out.println("file_size=" + bytes);
		
		// The array is sized by counting '\n' bytes, so trailing text after the last '\n' gets no
		// entry.
		for(i=0;i < bytes;i++)
  			if(bytearray[i]==(byte)'\n') //char 10 is a linebreak
  				lines++;
					
		if(saveCount == 1)
		lineCount = lines;
		String[] srcLines = new String[lines];
		
		//now parse the string once more looking only for linebreaks
		int byteStart = 0;
		int line = 0;
		for(i=0;i < bytes;i++)
		{
			if(bytearray[i]==(byte)'\n')
			{
				// The length stops one byte short of '\n' to drop the CR. For "ab\r\n", i is 3 and
				// the length is 3-0-1 = 2, giving "ab".
				srcLines[line] = new String(bytearray,byteStart,(i - byteStart -1));
				i++;
				byteStart = i;
				line++;
			}
		}

		return srcLines;
	}	
}
