package matrix.tools;

/**
 *	One line of a property file, as kept by PropertyFileLines.
 *	A line read from the file keeps its original text, which is written
 *	back as it was; a line made from a name and a value, or whose value
 *	has been changed, is written anew as name, separator and value.
 */
class LineElement
{
	/* ---------------------- instance variables ----------------------- */
	protected String mOriginal= null;
	protected String mPropName= null;
	protected String mSeparator= null;
	protected String mPropValue= null;

	/* ---------------------- public methods ----------------------- */
	/**
		*	A line as it was read from the file.
		* @param inLine the line read
		*/
	public LineElement(String inLine)
	{
		mOriginal= inLine;
	}

	/**
		*	A property line with no original text.
		* @param propName name of the property
		* @param propValue value of the property
		*/
	public LineElement(String propName, String propValue)
	{
		mPropName= propName;
		mPropValue= propValue;
	}

	public String getOriginal()
	{
		return mOriginal;
	}

	public String getPropName()
	{
		return mPropName;
	}

	public void setPropName(String propName)
	{
		mPropName= propName;
	}

	public String getSeparator()
	{
		return mSeparator;
	}

	public void setSeparator(String separator)
	{
		mSeparator= separator;
	}

	public String getPropValue()
	{
		return mPropValue;
	}

	/**
		*	Set the value; the original text is dropped, so the line is written anew.
		* @param propValue new value of the property
		*/
	public void setPropValue(String propValue)
	{
		mPropValue= propValue;
		mOriginal= null;
	}

	/**
		* @return "#" or "!" for a comment line, else null
		*/
	public String getCommentMarker()
	{
		if (mOriginal != null) {
			String line= mOriginal.trim();
			if (line.startsWith("#") || line.startsWith("!")) {
				return line.substring(0, 1);
			}
		}
		return null;
	}
}
