package com.dorratra.introscope.agent.tagscripttool;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SystemOutFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

/** 
 * Tags a LoadRunner C script so that each transaction and the script's action
 * function add Synthetic Transaction headers to the web requests they make,
 * or removes such previously added tags again.
 */
public class TagScript
{
	private static IModuleFeedbackChannel feedback = new SystemOutFeedbackChannel(TagScript.class.getName());
	/**
	 * Static fields initialise top down and feedback is used here, so feedback must stay declared
	 * above this line.
	 */
	private static IStringLocalizer localizer = makeStringLocalizer(feedback);
	private boolean production = false;
	private boolean untag = false;
	
	public  String StartTransaction_Text  = "lr_start_transaction(";
	public  int    StartTransactionName_ArgIndex  = 0; //arg[0], i.e. first argument
	public  String StopTransaction_Text   ;
	public  int    StopTransactionName_ArgIndex   = 0; //arg[0], i.e. first argument
	public  String StartFunctionText      ;
	public  String EndFunctionText0       = "return 0";
	public  String EndFunctionText1       = "return 1";
	public  String EndFunctionText2       = "return 2";
	public  String EndFunctionText3       = "return -1";
	private boolean headerAlreadyProcessed = false;
	/** The line after the one processLine was given, moved on past any lines it read itself. */
	private String windowNextLine;
	public  String TagTransactionCmd = "lr_save_string(";
	public  String TagTransactionCmd_RestOfLineString = " ,\"currentTransaction\");";
	public  String TagTransactionCmd_pre = "lr_save_string(lr_eval_string(\"{currentTransaction}\"),\"previousTransaction\");";
	public  String TagTransactionCmd_post = "web_add_auto_header (\"Synthetic_Transaction\",lr_eval_string(\"{currentTransaction}\"));";
	public  static String CA_TAG = "auto-added for CA APM Synthetic Transaction Breakdown Tracing";
	public  static String WarningMessage = "(DO NOT MANUALLY MODIFY TEXT BELOW...)";
	public  String EndTagTransaction_Text = "lr_end_transaction(";
	public  String EndTagTransaction = "web_add_auto_header (\"Synthetic_Transaction\",lr_eval_string(\"{previousTransaction}\"));";
	public  String methodFileHeader = "";
	
	public static void main( String[] args )
	{
		String VERSION = localizer.IStringLocalizer_getFormattedLocalizedString(
				"TagScript.Version",
				localizer.IStringLocalizer_getLocalizedString("Release_String_Key"),
				localizer.IStringLocalizer_getLocalizedString("Build_Number_String_Key"));
		
		System.out.println( VERSION );
		
		// A single argument is accepted only as "-gui"; anything else falls through to the help
		// text.
		if( args.length == 1 )
		{
			if( "-gui".equals( args[0] ) )
			{
				// The GUI constructor ends only through System.exit, so the help below is not
				// reached.
				new TagScript();
			} //end if  ... else .. nothing
		} 
		else
		{
			int requiredNumberOfArgs = 2;
			int sourceArg = 0;
			int destArg   = 1;
			boolean prodMode = false;
			boolean untag = false;
	
			if( args.length > 0 )
			{
				// Each flag is tested on args[0] alone, so at most one applies. "-performance"
				// only shifts the file arguments and keeps prodMode false.
				if( "-production".equals( args[0] ) )
				{
					//command line args move by 1
					requiredNumberOfArgs = 3;
					sourceArg = 1;
					destArg   = 2;
					prodMode = true;
				}
			}
				
			if( args.length > 0 )
			{
				if( "-performance".equals( args[0] ) )
				{
					//command line args move by 1
					requiredNumberOfArgs = 3;
					sourceArg = 1;
					destArg   = 2;
				}
			}
			
			if( args.length > 0 )
			{
				if( "-untag".equals( args[0] ) )
				{
					//command line args move by 1
					requiredNumberOfArgs = 3;
					sourceArg = 1;
					destArg   = 2;
					untag = true;
				}
			}
			
			//handles two cases for process args normally:
			//1.) default case; args=<source> <dest> ; args.length = 2; requiredNumberOfArgs = 2
			//2.) mode case; args=<-performance|-production|-untag> <source> <dest>; args.length = 3; requiredNumberOfArgs = 3
			if( (args.length == requiredNumberOfArgs) && ( (requiredNumberOfArgs == 3) || (!args[0].startsWith("-")) ) )
			{
				// Reached for "a.c b.c" or "-untag a.c b.c". A two-argument call starting with
				// "-", or an unknown flag with three arguments, shows help instead.
				new TagScript( new File( args[sourceArg] ), new File( args[destArg] ), prodMode, untag, false );
				System.exit(0);
			}//end if correct number of args
		}
		
		//if we get this far, the arguments were not understood
	    	displayHelpMessage();
		// Exit status is 0 even when the arguments are rejected.
		System.exit(0);
	}

	public static void displayHelpMessage()
	{
    	System.out.println(localizer.IStringLocalizer_getLocalizedString("TagScript.Usage"));
	}

	private static IStringLocalizer makeStringLocalizer(IModuleFeedbackChannel feedback) {
		String[] resourceBundleList = {
				"com.dorratra.introscope.agent.tagscripttool.properties.TagScriptStrings",
				"com.dorratra.introscope.agent.tagscripttool.properties.TagScriptReleaseStrings"
		};
		IStringLocalizer localizer = null;
		localizer = new MultipleResourceBundleStringLocalizer(feedback, 
				TagScript.class.getClassLoader(), 
				resourceBundleList);
		return localizer;
	}
	
	/**
	 * Asks for a mode once, then tags or untags one chosen file per dialog, in place, until a
	 * dialog is cancelled.
	 */
	public TagScript()
	{
		boolean prodMode = false;
		
		Frame dummyFrame = new Frame();
		String tagToolName = localizer.IStringLocalizer_getLocalizedString("TagScript.Tag");
		String untagToolName = localizer.IStringLocalizer_getLocalizedString("TagScript.UnTag");
		String tagToolTitle = localizer.IStringLocalizer_getFormattedLocalizedString(
				"TagScript.Title",
				tagToolName);
		String untagToolTitle = localizer.IStringLocalizer_getFormattedLocalizedString(
				"TagScript.Title",
				untagToolName);
		
		Object[] options = {	localizer.IStringLocalizer_getLocalizedString("TagScript.PerformanceTesting"), 
									localizer.IStringLocalizer_getLocalizedString("TagScript.Production"),
									untagToolName
		};
		int i = JOptionPane.showOptionDialog(dummyFrame, 
				localizer.IStringLocalizer_getLocalizedString("TagScript.Mode"),
				tagToolTitle,
		                                     JOptionPane.DEFAULT_OPTION,
		                                     JOptionPane.QUESTION_MESSAGE,
		                                     null,     //do not use a custom Icon
		                                     options,  //the titles of buttons
		                                     options[0]); //default button title
		
		switch( i )
		{
			case -1:
				//dialog closed without a choice
				System.exit(0);
				break;
			case 0: //do nothing leave prodMode false, i.e. performance mode
				break;
			case 1: //production mode
				prodMode = true;
				break;
			case 2: //untag mode
				untag = true;
				break;
			default:
				break;
		}
		
		long runCount = 0L;
	
	    String dialogTitle=untag?untagToolTitle:tagToolTitle;
	    
		while( true )
		{
			runCount = runCount + 1L;
			FileDialog fd = new FileDialog( dummyFrame, 
					localizer.IStringLocalizer_getFormattedLocalizedString(
							"TagScript.Title",
							dialogTitle,
							Long.toString(runCount))
							, FileDialog.LOAD );
		    fd.setFile("*.c");
		    fd.setVisible(true);
		    String fileName = fd.getFile();
		    if (fileName==null)
		    {
		        System.exit(0);
		    }
	
		    String filePath = fd.getDirectory()+File.separatorChar + fileName;
			// Source and target are the same file, so each run leaves a timestamped .back copy
			// beside it.
			new TagScript( new File(filePath), new File(filePath), prodMode, untag, false );
		    fd.dispose();
		}
	}
	
	/**
	 * Streams source into target holding only three lines at a time. Errors are reported through
	 * feedback and never thrown.
	 */
	public TagScript( File source, File target, boolean PROD, boolean UNTAG, boolean debug )
	{
		production = PROD;
		untag = UNTAG;
		headerAlreadyProcessed = false;
		String currentLine;
		String nextLine;
		String previousLine;
		
		// The function name comes from the file name before the backup rename below, so "Action.c"
		// yields "Action" and not part of the ".back" name.
		StartFunctionText = source.getName();
		int tempInt = StartFunctionText.lastIndexOf(".");
		if( tempInt != -1 )
		{
			StartFunctionText = StartFunctionText.substring(0,tempInt); 
		}
		// buildHeaderMessages reads production, so the mode fields must be set before this call.
		buildHeaderMessages( StartFunctionText );
		
		previousLine = "";
		// When input and output are the same path, the source is renamed to "<path>_<millis>.back"
		// and read from there. The original path is then rewritten.
		if( source.compareTo( target) == 0  )
		{
			//rename source, it is back up file
			File renamedSource = new File(source.getAbsolutePath()+"_"+System.currentTimeMillis()+".back" );
			if ( renamedSource!=null )
		    {
				if ( !source.renameTo(renamedSource) )
				{
					feedback.error(localizer.IStringLocalizer_getFormattedLocalizedString(
							"TagScript.RenameFailed",
							source.getAbsolutePath(),
							renamedSource.toString()
					));
					// If the rename fails, nothing is written.
					return;
				}
		    }
			source = renamedSource;
		}
		
		
		try
		{
			BufferedReader input  = new BufferedReader(new FileReader( source ));
			BufferedWriter output = new BufferedWriter(new FileWriter( target ));
			
			boolean moreLines=true;
			boolean oneMoreLine=true;
			
			//CAUTION: This is a moving window algorithm, taking over matching lines in the input file and inserting new lines below it.
			//The advantage is that it processes very large files without memory issues.
			//If you want to modify the tagging scheme, here is what you need to know
			//processLine uses the previous, current and next lines to decide what to insert

			currentLine = input.readLine();
			nextLine = input.readLine();
			
			// *** begin while
			while( moreLines )
			{
				// Untagging copies lines but drops each block from its "//"+CA_TAG line through
				// its "//end" line.
				if( untag )
				{
					if( nextLine != null )
					{
						// Only "//" directly followed by CA_TAG starts a block. The "//end" line
						// also contains CA_TAG, but not right after "//".
						if( nextLine.indexOf( "//"+CA_TAG ) != -1 )
						{
							// The line before a block is kept, because removal starts after it,
							// unless it is the placeholder left by a block right before this one.
							if( !currentLine.matches( "SKIP" ) )
							{
								output.write( currentLine +"\r\n" ); 
							}
						
							// This read discards the first line inside the block. The start
							// comment stays in nextLine, and the search below advances only
							// nextLine until it holds the "//end" comment.
							currentLine = input.readLine();
						
							//skip lines until the end comment of the block or the end of file
							boolean inBlock = true;
							while( inBlock )
							{
								if( nextLine.indexOf( "//end " + CA_TAG ) != -1 )
								{
									inBlock = false;
								} 
								else
								{
									currentLine = "";//only needed if you like not blank lines
									nextLine = input.readLine();
								}
								if( nextLine == null )
								{
									//unterminated block, stop searching
									inBlock = false;
								}
							} //end while search end comment block
							
							if( nextLine != null )
							{
								previousLine = "";//only needed if you like not blank lines
								 // "SKIP" is a placeholder the next pass does not write. nextLine
								 // moves on to the original line that followed the block.
								 currentLine = "SKIP"; //only needed if you like not blank lines
								 nextLine = input.readLine();
							}
							else 
							{
								 // With no "//end" comment, everything after the block start is
								 // dropped and the loop stops.
								 moreLines=false;
							 }
							
						} //end if tag block start
						 else
						 {
							 // A line equal to SKIP is not written; it is the placeholder left
							 // after a removed block.
							 if( !currentLine.matches( "SKIP" ) )
							 {
								 output.write( currentLine + "\r\n" ); 
							 }
							previousLine = currentLine;
							 currentLine = nextLine;
							 nextLine = input.readLine();
							 
						 } // end else
					} // end if
					else
					{
						output.write( currentLine + "\r\n" ); 
										
					}
				} // end if untag
				else
				{
					windowNextLine = nextLine;
					output.write( processLine( currentLine, previousLine, nextLine, input ));
					previousLine = currentLine;
					currentLine = windowNextLine;
					nextLine = ( currentLine == null ) ? null : input.readLine();
					if( currentLine == null )
					{
						//processLine read up to the end of the file
						moreLines=false;
					}
				}//end else tag
				
				//odd logic, so that last line gets output.
				if( !oneMoreLine )
				{
					// The loop makes one more pass after nextLine first turns null, so the final
					// line, then held in currentLine, is still written.
					moreLines=false;
				}
				if( nextLine == null )
				{
					oneMoreLine=false;
				}
				
			} // end while
			// *** end while
			
			//finish output
			input.close();
			output.close();
		}
	    catch( Exception e )
	    {
	        feedback.error( e.getMessage() );
	        feedback.debug( e.getMessage(), e );
	    }
	}

	/**
	 * Returns the text to write for line, with its line break and any tag block placed above it.
	 */
	private String processLine( String line, String previousLine, String nextLine, BufferedReader input ) throws IOException
	{
		//processing block tags
		if( previousLine.indexOf( CA_TAG ) != -1 )
		{
			// A line that follows any tag comment, including the "//end" line, is passed through
			// unchanged. This keeps the original call after an existing block from being tagged a
			// second time when an already tagged script is run again.
			return line + "\r\n";
		}
		int tempInt=-1;
		StringBuffer sb = new StringBuffer();
		
		//Repairs a quoted lr_eval_string call used as the transaction name argument.
		tempInt = line.indexOf( "\"lr_eval_string(\"{currentTransaction}\")\");" );
		if( tempInt != -1 )
		{
			// Example: lr_start_transaction("lr_eval_string("{currentTransaction}")"); becomes
			// lr_start_transaction(lr_eval_string("{currentTransaction}")); and is returned
			// without a tag block.
			line = line.substring( 0, tempInt );
			line = line + "lr_eval_string(\"{currentTransaction}\"));";
			return line + "\r\n";
		}
		tempInt = line.indexOf( "\"lr_eval_string(\"{previousTransaction}\")\");" );
		if( tempInt != -1 )
		{
			line = line.substring( 0, tempInt );
			line = line + "lr_eval_string(\"{previousTransaction}\"));";
			return line + "\r\n";
		}
		// A line holding both a start and an end call gets only the start block. The block goes
		// above the original line, so the header is set before the transaction starts.
		if( line.indexOf( StartTransaction_Text ) != -1 )
		{
			//take the transaction name from the arguments between "( )"
			String TransactionName = "UnknownTransaction Name";
			
			tempInt = line.indexOf( StartTransaction_Text );
			String tempString = line.substring( tempInt + StartTransaction_Text.length() );
			// Example: for lr_start_transaction("Login", LR_AUTO); the name is "Login" with its
			// quotes. It is later written as lr_save_string("Login" ,"currentTransaction");.
			String[] args = tempString.split(",");
			if( args.length > 0 )
			{
				TransactionName = args[StartTransactionName_ArgIndex];
			}
			tempInt = TransactionName.indexOf( ")" );
			if( tempInt != -1 )
			{
				TransactionName = TransactionName.substring( 0, tempInt );
			}
			
			sb.append( "//" + CA_TAG + " " + WarningMessage );
			sb.append( "\r\n\t\t" );
				// The previous name is saved before currentTransaction is overwritten, so the
				// block above lr_end_transaction can restore it.
				sb.append( TagTransactionCmd_pre );
			sb.append( "\r\n\t\t" );
				sb.append( TagTransactionCmd );
					sb.append( TransactionName );
					sb.append( TagTransactionCmd_RestOfLineString );
				sb.append( "\r\n\t\t" );
					sb.append( TagTransactionCmd_post );
				sb.append( "\r\n" );
			sb.append( "//end " + CA_TAG );
			sb.append( "\r\n" );
				sb.append( line );
				sb.append( "\r\n" );
			return sb.toString();
		} //end if start transaction, so don't care about end
		else if( line.indexOf( EndTagTransaction_Text ) != -1 )
		{
			// The end block also goes above the call, so the header reverts to previousTransaction
			// before the transaction ends.
			sb.append( "//" + CA_TAG + " " + WarningMessage );
			sb.append( "\r\n\t\t" );
				sb.append( EndTagTransaction );
			sb.append( "\r\n" );
			sb.append( "//end " + CA_TAG );
			sb.append( "\r\n" );
				sb.append( line );
				sb.append( "\r\n" );
			return sb.toString();
		} //end if end transaction
		
		//processing method tags
		boolean processHeader=false;
		// The function header is inserted at most once per file. It is triggered when "{" is on
		// the line naming the function or on the line after it.
		if( !headerAlreadyProcessed )
		{
			if( ( previousLine.indexOf( StartFunctionText ) != -1 ) && ( line.indexOf("{") != -1 ) ) 
			{
				processHeader=true;
				sb.append(line+"\r\n");
			} // end if previousLine
			
			if( line.indexOf( StartFunctionText ) != -1 ) 
			{
				tempInt = line.lastIndexOf("{");
				if( tempInt != -1 )
				{
					sb.append( line.substring(0,tempInt) );
					sb.append( line.substring( tempInt ) + "\r\n" );
					processHeader=true;
				}
			} // end if line
			if( processHeader )
			{
				headerAlreadyProcessed=true;
				if( nextLine != null )
				{
					// A tag right after the brace means the script is already tagged, so no second
					// header is added.
					if( ( nextLine.indexOf( CA_TAG ) != -1 ) ) 
					{
						return line+"\r\n";
					}
				}
				else
				{
					// If the file ends right after the brace, no header is added.
					return sb.toString();
				}
				//keep blank lines and variable declarations above the inserted header
				while( nextLine.trim().length()==0 )
				{
					// Lines read from input here are taken out of the caller's window through
					// windowNextLine.
					sb.append(nextLine+"\r\n");
					previousLine = line;
					line = nextLine;
					nextLine = input.readLine();
					windowNextLine = nextLine;
					if( nextLine == null )
					{
						return sb.toString();
					}
				}
				while( isC_Primitive( nextLine ) )
				{
					sb.append(nextLine+"\r\n");
					previousLine = line;
					line = nextLine;
					nextLine = input.readLine();
					windowNextLine = nextLine;
					if( nextLine == null )
					{
						return sb.toString();
					}
				}
				sb.append("//" + CA_TAG + " " +  WarningMessage );
				sb.append("\r\n");
				sb.append(methodFileHeader);
				sb.append("\r\n");
				sb.append( "//end " + CA_TAG + "\r\n" );
				
				return sb.toString();
				
			} // end if processHeader
		} //end processing method tags
		
		boolean processEnd=false;
		// These are substring tests, so "return 10" also matches "return 1". The tag goes above
		// the return statement.
		if( line.indexOf( EndFunctionText0 ) != -1 )
		{
			processEnd=true;
		}
		if( line.indexOf( EndFunctionText1 ) != -1 )
		{
			processEnd=true;
		}
		if( line.indexOf( EndFunctionText2 ) != -1 )
		{
			processEnd=true;
		}
		if( line.indexOf( EndFunctionText3 ) != -1 )
		{
			processEnd=true;
		}
		if( processEnd )
		{
			//tag the return with a default transaction name
			sb.append("//" + CA_TAG + " " +  WarningMessage );
			sb.append("\r\n\t\t");
				sb.append(TagTransactionCmd);
				sb.append("\"default\"");  //use a default name to give a valid UI result
				sb.append(TagTransactionCmd_RestOfLineString);
				sb.append("\r\n\t\t");
				sb.append(TagTransactionCmd_post);
				sb.append( "\r\n" );
				sb.append( "//end " + CA_TAG + "\r\n" );
				sb.append( line );
				sb.append( "\r\n" );
				return sb.toString();
			} //end if process end
		sb.append(line);
		sb.append("\r\n");
		return sb.toString();
	}
	
	private void buildHeaderMessages( String functionName )
	{
		// Both headers set currentTransaction to the function name. The production one identifies
		// the vuser by host name; the other uses the id, group and scenario from lr_whoami.
		if( !production )
			methodFileHeader = "" + 
				"\t\t   int id, scid;\r\n" +
				"\t\t   char *vuser_group;\r\n" +
				"\t\t   char vuserOverview[255];\r\n" +
				"\t\t   lr_whoami(&id, &vuser_group, &scid);\r\n" +
				"\t\t   sprintf( vuserOverview, \"Vuser=[%s][%d] Scenario=%d\", vuser_group, id, scid);\r\n" +
				"\t\t   " + "web_add_auto_header (\"SyntheticID\", vuserOverview);" + "\r\n"  +
				"\t\t   " + "lr_save_string(\"" + functionName + "\",\"currentTransaction\");" + "\r\n"  +
				"\t\t   " + "web_add_auto_header (\"Synthetic_Transaction\",lr_eval_string(\"{currentTransaction}\"));" + "\r\n"  +
				"\t\t   //You can manually uncomment the line below if you want to trace by individual vuser" + "\r\n"  +
				"\t\t   //web_add_auto_header (\"Synthetic_Trace_By_Vuser\",vuserOverview);"
				;
		else
			methodFileHeader  = "" + 
				"\t\t   char *vuser_host;\r\n" +
				"\t\t   char vuserOverview[255];\r\n" +
				"\t\t   vuser_host = lr_get_host_name();\r\n" +
				"\t\t   sprintf( vuserOverview, \"Vuser Host=%s\", vuser_host);\r\n" +
				"\t\t   " + "web_add_auto_header (\"SyntheticID\", vuserOverview);" + "\r\n"  +
				"\t\t   " + "lr_save_string(\"" + functionName + "\",\"currentTransaction\");" + "\r\n"  +
				"\t\t   " + "web_add_auto_header (\"Synthetic_Transaction\",lr_eval_string(\"{currentTransaction}\"));" + "\r\n"  +
				"\t\t   //You can manually uncomment the line below if you want to trace by individual vuser" + "\r\n"  +
				"\t\t   //web_add_auto_header (\"Synthetic_Trace_By_Vuser\",vuserOverview);"
				;
	}
	
	/**
	 * A substring test anywhere in the line, so a line merely containing one of these words, even
	 * inside quoted text, counts as a declaration.
	 */
	public boolean isC_Primitive( String line )
	{
		int NO=-1;
		// Possible INT ABBREVIATED DECLARATIONS
		if( line.indexOf("char " ) != NO ) { return true; }
		if( line.indexOf("short ") != NO ) { return true; }
		if( line.indexOf("int ")   != NO ) { return true; }
		if( line.indexOf("long ")  != NO ) { return true; }
		
		if( line.indexOf("char*" ) != NO ) { return true; }
		if( line.indexOf("short*") != NO ) { return true; }
		if( line.indexOf("int*")   != NO ) { return true; }
		if( line.indexOf("long*")  != NO ) { return true; }
				
		if( line.indexOf("char *" ) != NO ) { return true; }
		if( line.indexOf("short *") != NO ) { return true; }
		if( line.indexOf("int *")   != NO ) { return true; }
		if( line.indexOf("long *")  != NO ) { return true; }
		
		if( line.indexOf("char[" ) != NO ) { return true; }
		if( line.indexOf("short[") != NO ) { return true; }
		if( line.indexOf("int[")   != NO ) { return true; }
		if( line.indexOf("long[")  != NO ) { return true; }
		
		if( line.indexOf("char [" ) != NO ) { return true; }
		if( line.indexOf("short [") != NO ) { return true; }
		if( line.indexOf("int [")   != NO ) { return true; }
		if( line.indexOf("long [")  != NO ) { return true; }
		
		return false;
	}
}
