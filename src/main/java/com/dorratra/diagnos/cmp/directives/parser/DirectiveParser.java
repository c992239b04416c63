package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.personality.ICompilerPersonality;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.text.ALocalizableException;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns one line of a directives file into a directive. The first word is the keyword, the rest
 * are the arguments, separated by blanks; an argument in double quotes may hold blanks. Blank lines
 * and lines starting with # give no directive.
 */
public final class DirectiveParser
{
  private static final String kCommentStart = "#";
  private static final char kQuote = '"';

  private static final ISingleDirectiveParser[] kParsers =
  {
    new ConditionallyTraceOneMethodExactClassLabeledDirectiveParser(),
    new ConditionallyTraceOneMethodIfInheritsLabeledDirectiveParser(),
    new IdentifyDeepInheritedClassDirectiveParser(),
    new IdentifyExactClassDirectiveParser(),
    new IdentifyFlagDirectiveParser(),
    new IdentifyInheritedAnnotatedClassDirectiveParser(),
    new IdentifyInheritedClassDirectiveParser(),
    new IdentifyMatchingClassesDirectiveParser(),
    new IdentifyTwoFlagIntersectionAsAggregateFlagDirectiveParser(),
    new IdentifyTwoFlagUnionAsAggregateFlagDirectiveParser(),
    new InstrumentBootstrapClassDirectiveParser(),
    new InstrumentPointDirectiveParser(),
    new InstrumentTraceClassDirectiveParser(),
    new MarkFlagNotToggledDirectiveParser(),
    new NoticeConstructorCompletionIfFlaggedDirectiveParser(),
    new NoticeFieldAssignmentIfFlaggedDirectiveParser(),
    new NoticeObjectCreationIfFlaggedDirectiveParser(),
    new NoticeScopedFieldAssignmentIfFlaggedDirectiveParser(),
    new NoticeScopedObjectCreationIfFlaggedDirectiveParser(),
    new SetFlagDirectiveParser(),
    new SetTracerClassMappingDirectiveParser(),
    new SetTracerOrderingDirectiveParser(),
    new SetTracerParameterDirectiveParser(),
    new SkipAnnotatedForFlagDirectiveParser(),
    new SkipAssemblyDirectiveParser(),
    new SkipAssemblyForFlagDirectiveParser(),
    new SkipAssemblyPrefixDirectiveParser(),
    new SkipAssemblyPrefixForFlagDirectiveParser(),
    new SkipClassDirectiveParser(),
    new SkipClassForFlagDirectiveParser(),
    new SkipDynamicInstrumentationAssemblyDirectiveParser(),
    new SkipDynamicInstrumentationAssemblyPrefixDirectiveParser(),
    new SkipDynamicInstrumentationClassDirectiveParser(),
    new SkipDynamicInstrumentationPackageDirectiveParser(),
    new SkipDynamicInstrumentationPackagePrefixDirectiveParser(),
    new SkipIfInheritedForFlagDirectiveParser(),
    new SkipMethodForClassDirectiveParser(),
    new SkipMethodForFlagDirectiveParser(),
    new SkipNamespacePrefixForFlagDirectiveParser(),
    new SkipPackageDirectiveParser(),
    new SkipPackageForFlagDirectiveParser(),
    new SkipPackagePrefixDirectiveParser(),
    new SkipPackagePrefixForFlagDirectiveParser(),
    new SkipStaticMethodsForFlagDirectiveParser(),
    new SubstituteClassDirectiveParser(),
    new SubstituteClassIfFlaggedDirectiveParser(),
    new SubstituteResultByNamedProxyIfFlaggedDirectiveParser(),
    new SubstituteResultIfFlaggedDirectiveParser(),
    new SubstituteStaticFieldDirectiveParser(),
    new SubstituteStaticFieldIfFlaggedDirectiveParser(),
    new SubstituteStaticMethodDirectiveParser(),
    new SubstituteStaticMethodIfFlaggedDirectiveParser(),
    new TraceAllComplexMethodsIfFlaggedDirectiveParser(),
    new TraceAllComplexMethodsWithThresholdIfFlaggedDirectiveParser(),
    new TraceAllMethodsExactClassDirectiveParser(),
    new TraceAllMethodsIfCorbaDirectiveParser(),
    new TraceAllMethodsIfFlaggedDirectiveParser(),
    new TraceAllMethodsIfInheritsDirectiveParser(),
    new TraceAllMethodsWithParametersIfFlaggedDirectiveParser(),
    new TraceAllMethodsWithThresholdExactClassDirectiveParser(),
    new TraceAllMethodsWithThresholdIfFlaggedDirectiveParser(),
    new TraceAnnotatedMethodsIfFlaggedDirectiveParser(),
    new TraceAnnotatedMethodsWithParametersIfFlaggedDirectiveParser(),
    new TraceComplexMethodsIfFlaggedDirectiveParser(),
    new TraceComplexMethodsWithParametersIfFlaggedDirectiveParser(),
    new TraceComplexMethodsWithThresholdIfFlaggedDirectiveParser(),
    new TraceOneMethodExactClassDirectiveParser(),
    new TraceOneMethodExactClassLabeledDirectiveParser(),
    new TraceOneMethodIfCorbaDirectiveParser(),
    new TraceOneMethodIfFlaggedDirectiveParser(),
    new TraceOneMethodIfInheritsDirectiveParser(),
    new TraceOneMethodIfInheritsLabeledDirectiveParser(),
    new TraceOneMethodWithParametersExactClassDirectiveParser(),
    new TraceOneMethodWithParametersIfCorbaDirectiveParser(),
    new TraceOneMethodWithParametersIfFlaggedDirectiveParser(),
    new TraceOneMethodWithParametersIfInheritsDirectiveParser(),
    new TraceOneMethodWithThresholdExactClassDirectiveParser(),
    new TraceOneMethodWithThresholdIfFlaggedDirectiveParser(),
    new TraceRemoteMethodsExactClassDirectiveParser(),
    new TraceRemoteMethodsIfCorbaDirectiveParser(),
    new TraceRemoteMethodsIfFlaggedDirectiveParser(),
    new TraceRemoteMethodsIfInheritsDirectiveParser(),
    new TurnOffFlagDirectiveParser(),
    new TurnOnFlagDirectiveParser()
  };

  private static final ISingleDirectiveParser kUnknownDirectiveParser = new UnknownDirectiveParser();

  /** Keyword to parser, over every keyword of every parser. */
  private static final Map kParsersByKeyword = new HashMap();

  static
  {
    for (int i = 0; i < kParsers.length; i++)
    {
      String[] keywords = kParsers[i].ISingleDirectiveParser_getDirectiveKeywords();
      for (int k = 0; k < keywords.length; k++)
      {
        kParsersByKeyword.put(keywords[k], kParsers[i]);
      }
    }
  }

  private DirectiveParser()
  {
  }

  /**
   * @return the directive, or null for a blank or comment line
   * @throws DGParserException for an unknown keyword or bad arguments, naming the file and line
   */
  public static IDirective parse(ICompilerPersonality personality, String line, String sourceName, int lineNumber)
    throws DGParserException, IOException
  {
    String trimmed = line.trim();
    if (trimmed.length() == 0 || trimmed.startsWith(kCommentStart))
    {
      return null;
    }
    String[] words = split(trimmed);
    String keyword = words[0];
    String[] arguments = new String[words.length - 1];
    System.arraycopy(words, 1, arguments, 0, arguments.length);

    ISingleDirectiveParser parser = (ISingleDirectiveParser) kParsersByKeyword.get(keyword);
    if (parser == null)
    {
      parser = kUnknownDirectiveParser;
    }
    try
    {
      return parser.ISingleDirectiveParser_parseDirective(personality.getClassSchemaPolicy(), keyword, arguments, sourceName,
        lineNumber);
    }
    catch (DGParserException e)
    {
      throw locate(e, parser, keyword, sourceName, lineNumber);
    }
    catch (ClassFileException e)
    {
      throw locate(e, parser, keyword, sourceName, lineNumber);
    }
    catch (InvalidDirectiveException e)
    {
      throw locate(e, parser, keyword, sourceName, lineNumber);
    }
  }

  /**
   * The same failure, told with the file and line and, if the parser has one, its syntax help.
   */
  private static DGParserException locate(ALocalizableException cause, ISingleDirectiveParser parser, String keyword,
    String sourceName, int lineNumber)
  {
    ILocalizableMessage location = new FormattedLocalizableMessage("Diagnos_Exception_Parsing_Directive_Location", sourceName, false,
      String.valueOf(lineNumber), false);
    ILocalizableMessage message;
    if (parser.ISingleDirectiveParser_hasHelpMessage())
    {
      message = new FormattedLocalizableMessage("Diagnos_Exception_Parsing_Directive_Error_With_Help", location,
        cause.ILocalizableException_getLocalizableMessage(), parser.ISingleDirectiveParser_getHelpMessage(keyword));
    }
    else
    {
      message = new FormattedLocalizableMessage("Diagnos_Exception_Parsing_Directive_Error", location, false,
        cause.ILocalizableException_getLocalizableMessage(), false);
    }
    return new DGParserException(sourceName + ", line " + lineNumber + ": " + cause.getMessage(), message, cause);
  }

  /**
   * Splits at blanks; double quotes group blanks into one word and are dropped.
   */
  private static String[] split(String text)
  {
    List words = new ArrayList();
    StringBuffer word = new StringBuffer();
    boolean inWord = false;
    boolean inQuotes = false;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == kQuote)
      {
        inQuotes = !inQuotes;
        inWord = true;
      }
      else if (!inQuotes && Character.isWhitespace(c))
      {
        if (inWord)
        {
          words.add(word.toString());
          word.setLength(0);
          inWord = false;
        }
      }
      else
      {
        word.append(c);
        inWord = true;
      }
    }
    if (inWord)
    {
      words.add(word.toString());
    }
    return (String[]) words.toArray(new String[words.size()]);
  }
}
