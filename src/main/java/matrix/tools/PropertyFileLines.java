package matrix.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 *	The PropertyFileLines class is used to maintain property files
 *	in a manner which more closely preserves the original file layout.
 *	This permits users to manage property helpers (e.g. PropertiesFile)
 *	"by hand" as well.
 *	The class both parses a file as it is read into the property helper,
 *	and reformats as property file as it is written to the filesystem.
 *	<P>
 *	Presently the separator (i.e. =, :) used in the saved file
 *	is the last separator encountered for the property when it was
 *	read from the properties file. A property added later takes the
 *	separator of the nearest line before or after it which has one.
 *	If no such line is found, the default separator is written.
 *	<P>
 *	The notion of a parsable time tag is included in this class.
 *	This is a comment line which contains "last modified" followed
 *	by a colon, and then a formattable date. Such lines are removed
 *	from the body of the file; when the file is written, a single
 *	time tag carrying the current date is written at the top.
 *	The date found is logged if it can be parsed with the
 *	date formatter of PropertiesFile.
 *
 */
class PropertyFileLines
{
	/* ---------------------- instance variables ----------------------- */
	protected String mUnfinishedLine= null; 
	protected Date mLastModified= null;
	protected String mTimeMarker= null; 
	protected String mLineTerm= null; 
	protected int mLastLineNumber= 0; 
	protected int mFirstLineNumber= mLastLineNumber+1; 
	protected Vector mRelatedLineNumbers= new Vector();
	protected Vector mRelatedLineElements= new Vector();
	protected Hashtable mLineElements= new Hashtable();
	protected Hashtable mPropertyNames= new Hashtable();

	/* ---------------------- public methods ----------------------- */
	/**
		*	default (and only) constructor
		*/
	public PropertyFileLines()
	{
	}

	/**
		*	This function appends a line to the list of lines.  It increments
		*	the line number and operates within the context of this state.
		*	Lines ending with the continuation token '\' (not an escaped '\\',
		*	nor in a comment line) are collected until a completed line is
		*	found, which is then processed.
		* @param inLine line to be added to the lines which wil eventually
		*       be included in the trace file
		* @returns null if there is not yet a completed line, else
		*	the result of processing the completed line.
		*	@see processLine
		*/
	public String[] appendLine(String inLine)
	{
			//	name and value of property associated with the append of this line
		String 	outPair[]= null;
			//	newest line, line element associated with this line
		LineElement	newElem= null;

			//	get init line number and line for this line
		newElem= new LineElement(inLine);
		Integer nextLineNum= new Integer(++mLastLineNumber);
			//	add this line and line number to the lines and line data, and
			// to the arrays appropriate to 'current' lines read, which are
			// cleared later after a property line is processed
		mLineElements.put(nextLineNum, newElem);
		mRelatedLineNumbers.addElement(nextLineNum);
		mRelatedLineElements.addElement(newElem);

			// trim
		inLine= inLine.trim();
			// a comment line is never continued, a line that continues another is no comment
		boolean isAComment= (mUnfinishedLine == null) && (newElem.getCommentMarker() != null);
		
		if (mUnfinishedLine != null) { // do we need to collapse to the last data?
			inLine= mUnfinishedLine + inLine;
			mUnfinishedLine= null;
		}
		
			// check for the continuation token, an odd number of ending backslashes
			// (each pair is an escaped backslash)
		int len= inLine.length(); // hoist
		int endSlashes= 0;
		while ((endSlashes < len) && (inLine.charAt(len-1-endSlashes) == '\\')) {
			++endSlashes;
		}
		if ((len > 0) && !isAComment){
			if ((endSlashes % 2) == 1) {
				if (len > 1) {
					mUnfinishedLine= inLine.substring(0, len-1);
				}
				else {
					mUnfinishedLine= "";
				}
			}
		}
		
		if (mUnfinishedLine == null) { // do we not have to wait for another call at this stage?
				//...no, we have a complete line, process it ASAP
			outPair= processLine(inLine);
		}
		return outPair;
	}
	
	/**
		*	Add a property which was inputted by other than processing the line functionality.
		* @param propName name of property to be written to the trace file
		* @param propValue value of property to be written to the trace file
		*/
	public void addProperty(String propName, String propValue)
	{
		LineElement	newElem= null;
		
			// add the name/value pair to the line element management structure
		Integer nextLineNum= new Integer(++mLastLineNumber);
		newElem= new LineElement(propName, propValue);
		mLineElements.put(nextLineNum, newElem);

			//create the corresponding property name mapping
		Integer	indexedLineNums[]= new Integer[1];
		indexedLineNums[0]= nextLineNum;
		mPropertyNames.put(propName, indexedLineNums);
	}
	
	/**
		*	remove an existing property from the set of values managed by this class
		* @param propName name of property to be removed from the trace file
		*/
	public void removeProperty(String propName)
	{
		Integer[] knownLines= (Integer[])mPropertyNames.remove(propName);
		removeLineElements(knownLines, 0);
	}
	
/**
		*	This method modifies an existing property definition's value
		* by removing extra lines (if any) and then modifying directly
		* the value
		* @param propName name of property to be updated from the trace file
		* @param propValue value of property to be writtent to the trace file
		*/
	public void modifyProperty(String propName, String propValue)
	{
			// get the definition lines which contain the property name,
			// mostly multi-line property definitions and remove
			// all but the first one
		Integer[] knownLines= (Integer[])mPropertyNames.get(propName);
		if (knownLines.length > 1) {
			removeLineElements(knownLines, 1);
			Integer[] oneLine= new Integer[1];
			oneLine[0]= knownLines[0];
			mPropertyNames.put(propName, oneLine);
		}
		
			// modify the property's value on its first line
		LineElement currElem= (LineElement)mLineElements.get(knownLines[0]);
		currElem.setPropValue(propValue);
	}
	
	/**
		*	Remove line elements (and possible line numbers) 
		*  from the array which should be removed from the property file
		* @param theLineNums the array of line numbers
		* @param lowest the lowest index into the array whose line should be removed
		*/
	protected void removeLineElements(Integer[] theLineNums, int lowest)
	{
		int sz= theLineNums.length;
		for (int x=sz-1; x>=lowest; --x) {
			mLineElements.remove(theLineNums[x]);
			if (mLastLineNumber == theLineNums[x].intValue()) {
				--mLastLineNumber;
			}
		}
	}
	
	
	/**
		*	This function process a line into whichever internal
		* state components are available. Currently these
		* are last modified date by line number and
		* a property name and value
		* @param inLine line to be processed by the class and incorporated into the layout
		*   of the trace file 
		* @returns null if the line is a comment or blank line, else
		*	an array of values who's elements are the name (index 0) and value of
		*	the property.
		*/
	protected String [] processLine(String inLine)
	{
			//	if we have no data, this may be a special case, which later code
			//	has to manage.
		char firstChar= '?'; //(question mark is an invalid token, in general)
		if (inLine.length() > 0) {
			firstChar= inLine.charAt(0);
		}
			//	trim the input
		inLine= inLine.trim();
		int	len= inLine.length(); // hoist
			//	is this line a comment (or blank) line?
		boolean isAComment= 
									(len < 1 ) ||
									((firstChar == '!') || (firstChar == '#'));

				//	output objects:
				//		array containing name (index 0) and value (index 1) of property
			String 	outPair[]= null;
			
		if (! isAComment) { // we do not have a comment line

				// get parameters for reading first property from this line
 					//	white space/equal/colon of property definition
				String separator= null;
					//	index of first seperator
				int firstIndex= len;
					//	index of last seperator
				int lastIndex= len;
					//	value of previous character in parsing
				char prevChar= '?';
				
				for (int i= 0; i<len; ++i) {
					char currChar= inLine.charAt(i);
					if (separator == null) {
						if (
								(prevChar != '\\') && 
								(
									(Character.isWhitespace(currChar)) ||
									(currChar == ':') ||
									(currChar == '=')
								)
						  ) {
							lastIndex= i;
							firstIndex= i;
							separator= "" + currChar;
						}
					}
					else {
						if (
								(Character.isWhitespace(currChar)) ||
								(currChar == ':') ||
								(currChar == '=')
						  ) {
							separator= separator + currChar;
							++lastIndex;
						}
						else {
							break; // we are only interested in the first property
						}
					}
					prevChar= currChar;
				}
				
					// name of this property
				String propName= null;
				
				if (firstIndex > 0) { // is there anything before the separator?
						//...yes, store it
					propName= inLine.substring(0, firstIndex);
						//	convert escaped characters
					propName= PropertiesFile.loadConvert(propName);
				}
				else {
						//...no, there is no name
					propName= "";
				}
				
					// value of this property
				String propValue= null;
				int ultimate= len-1;
				
				if (lastIndex < ultimate) { // are we not even at the end?
						//...no, we have stuff left
					propValue= inLine.substring(lastIndex+1, len);// => value of property
					
						// strip out and possibly replace escaped characters
					propValue= PropertiesFile.loadConvert(propValue);
				}
				else {
					propValue= "";
				}

					// output this property name/value pair
				outPair= new String[2];
				outPair[0]= propName;
				outPair[1]= propValue;
				
					// record the property name and separator on the line
					// elements which make up this property definition
				int sz= mRelatedLineElements.size();
				for (int i= 0; i<sz; ++i) {
					LineElement relatedElem= (LineElement)mRelatedLineElements.elementAt(i);
					relatedElem.setPropName(propName);
					if (separator != null) {
						relatedElem.setSeparator(separator);
					}
				}
			
					// record the line numbers in which property occurs
					// for later removal or modification
				mPropertyNames.put(propName, mRelatedLineNumbers.toArray(new Integer[sz]));
			
			
		}
		else { // this was a comment line
				//...yes it was a comment line (could be blank line)
				// search for the time tag and parse the rest for a date
				int dateValueIndex= inLine.indexOf(":");
				if (dateValueIndex > 13) {
					String tag= inLine.substring(1, dateValueIndex).trim();
					if ((tag).equalsIgnoreCase("last modified")) {
						mTimeMarker= "" + firstChar; 
						if (dateValueIndex < (len-1)) {
							DateFormat formatter= PropertiesFile.getDateFormatter();
							String dateValue= inLine.substring(dateValueIndex+1).trim();
							try {
								mLastModified= formatter.parse(dateValue);
								Debug.log(PropertiesFile.mLoggingLevel, "Last modified date = '" + formatter.format(mLastModified) + "'");
							}
							catch(Throwable ex) {
								mLastModified= null;
								Debug.log(PropertiesFile.mLoggingLevel, "The Last Modified date could not be parsed.");
							}
						}
						
														//the lines which make up the
														//time tag are removed, a new
														//one is written on output
						int sz= mRelatedLineNumbers.size();
						Integer[] knownLines= (Integer[])mRelatedLineNumbers.toArray(new Integer[sz]);
						removeLineElements(knownLines, 0);
					}
				}
		}
		
			// clear the collection line elements which are associated with with
			// this (just parsed) property line
		mRelatedLineNumbers.clear();
		mRelatedLineElements.clear();
		return outPair;
	}
	
	/**
		*	Once the end of file is encountered there may be a remaining line
		* which may yet be read and incorporated into the trace data,
		* (and subsequently written into the file).
		* This method will process this partial line.
		* @returns results of processing.
		*	@see processLine
		*/
  public String[] endOfFile()
  {
  	String[] retVal= null;
  	if (mUnfinishedLine != null) {
  		retVal= processLine(mUnfinishedLine);
  		mUnfinishedLine= null;
  	}
  	return retVal;
  }

  /**
		* Clear this line's data for reuse
		*/
  public void clear()
  {
		mLineElements.clear();
		mPropertyNames.clear();
		mLastLineNumber= 0; 
		mFirstLineNumber= mLastLineNumber+1; //should always be 1
  }
  /**
   * Writes this property file to an OutputStream.
   *@param out output stream to which properties will be written.
	*	 @param useDateStamp the date tag should be updated
   *@exception IOException Signals that an I/O exception has occured.
	* @see matrix.tools.PropertiesFile
   */
	public void write(OutputStream out, boolean useDateStamp) throws IOException
	{
		if (mLineTerm == null) {
			mLineTerm= System.getProperty("line.separator", "\n");
		}
		
			// write the date tag, since it is no longer in the body of the lines
			// there will be no way to accidentally write a second one
		if (useDateStamp) {
			if (mTimeMarker == null) {
				mTimeMarker= determineCommenter(mFirstLineNumber-1, "#");
			}
			DateFormat formatter= PropertiesFile.getDateFormatter();
			String outLine= mTimeMarker + " Last Modified : " + formatter.format(new Date()) + mLineTerm;
			out.write(outLine.getBytes());
		}
		
			// for all the line numbers we cached
		for (int i= mFirstLineNumber; i<=mLastLineNumber; ++i) {
			LineElement currElem= (LineElement)mLineElements.get(new Integer(i));
			String outLine= null;
			
			if (currElem != null) { // removed lines are skipped
					// for non property lines just write them back to the file
				outLine= currElem.getOriginal();
				
				if (outLine != null) { //is this a mere line?
					outLine= outLine + mLineTerm; // no need to worry about output escaping
					out.write(outLine.getBytes());
				}
				else { // we must deal with the line.
					outLine= FunkyProperties.saveConvert(currElem.getPropName());
					if (outLine != null) { // is there a property name we must write?
						String temp= currElem.getSeparator();
						if (temp == null) {
							temp= determineSeparator(i, " = ");
							currElem.setSeparator(temp);
						}
						outLine= outLine +temp;
						temp= currElem.getPropValue();
						if (temp != null) {
							outLine= outLine +FunkyProperties.saveConvert(temp); 
						}
						outLine= outLine + mLineTerm;
						out.write(outLine.getBytes());

					}
				}
			}
		}

		
	}

	/**
		* Determine the separator of a line of a property file line
		* @return the separator of the line
		*/
	protected String determineSeparator(int lineNum, String defaultSeparator)
	{
		String separator= null;
		LineElement currElem;
		
		int firstChanceLineNum= lineNum-1; // line around blank/comment lines
		int secondChanceLineNum= lineNum+1;

		while (
						(
							(firstChanceLineNum >= mFirstLineNumber) ||
							(secondChanceLineNum <= mLastLineNumber)
						) && 
						(separator == null)
					) { // we do not know the separator... yet?
		
		
				// is there a a line we can sense the separator from?
				// recall separator is null when we get here initially
			if (firstChanceLineNum >= mFirstLineNumber) {
				currElem= (LineElement)mLineElements.get(new Integer(firstChanceLineNum));
				if (currElem != null) {
					separator= currElem.getSeparator();
				}
				--firstChanceLineNum;  // move to next lower entry
			}
			
				// is there still not a separator determined
			if (
						(separator == null) &&
						(secondChanceLineNum <= mLastLineNumber)
					 ) {
				currElem= (LineElement)mLineElements.get(new Integer(secondChanceLineNum));
				if (currElem != null) {
					separator= currElem.getSeparator();
				}
				++secondChanceLineNum; // move to next higher entry
			}
			
		}
		
		if (separator == null) { // use the default separator
			separator= defaultSeparator;
		}

		return separator;
	}

	/**
		* Determine the comment marker which preceeded the time tag for the file
		* @return the comment marker (if any)
		*/
	protected String determineCommenter(int lineNum, String defaultCommenter)
	{
		String marker= null;
		LineElement currElem;
		
		int firstChanceLineNum= lineNum-1; // line around blank/comment lines
		int secondChanceLineNum= lineNum+1;

		while (
						(
							(firstChanceLineNum >= mFirstLineNumber) ||
							(secondChanceLineNum <= mLastLineNumber)
						) && 
						(marker == null)
					) { // we do not know the marker
		
		
				// is there a a line we can sense the commenter from?
				// recall marker is null when we get here initially
			if (firstChanceLineNum >= mFirstLineNumber) {
				currElem= (LineElement)mLineElements.get(new Integer(firstChanceLineNum));
				if (currElem != null) {
					marker= currElem.getCommentMarker();
				}
				--firstChanceLineNum;  // move to next lower entry
			}
			
				// is there still not a marker determined
			if (
						(marker == null) &&
						(secondChanceLineNum <= mLastLineNumber)
					 ) {
				currElem= (LineElement)mLineElements.get(new Integer(secondChanceLineNum));
				if (currElem != null) {
					marker= currElem.getCommentMarker();
				}
				++secondChanceLineNum; // move to next higher entry
			}
			
		}
		
		if (marker == null) { // use the default marker
			marker= defaultCommenter;
		}

		return marker;
	}
	
	/**
		* Get the number of lines
		* @return the number of lines managed by the properties file
		*/
	public int getNumLines()
	{
		return mLineElements.size();
	}


	}
