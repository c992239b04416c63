/*
 * Turns a "TraceOneMethodWithLabelOfClass:" line into a TraceOneMethodExactClassLabeledDirective.
 * It reads six positional arguments: class, method, label, flag, tracer name and tracer parameter.
 * The class and method resolve through the schema policy, the flag through FlagName and the tracer
 * through TracerName. The label stays raw text. Array order, read order and constructor order all
 * differ, so any change to the layout must touch the indices and the constructor call together.
 */
package com.dorratra.diagnos.cmp.directives.parser;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.IDirective;
import com.dorratra.diagnos.cmp.directives.InvalidDirectiveException;
import com.dorratra.diagnos.cmp.directives.TraceOneMethodExactClassLabeledDirective;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.util.classfile.ClassFileException;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

public final class TraceOneMethodExactClassLabeledDirectiveParser
  extends ASingleDirectiveParser
{
  @Override
  public int getArgumentCount()
  {
    // Six positions, indices 0 through 5, all read by parseDirective.
    return 6;
  }

  @Override
  public String getDirectiveKeyword()
  {
    return "TraceOneMethodWithLabelOfClass:";
  }

  @Override
  public ILocalizableMessage getHelpMessage(String d_keyword)
  {
    // Shares its syntax key with the unlabeled "TraceOneMethodOfClass:" parser; only the keyword
    // differs.
    return new FormattedLocalizableMessage("Diagnos_Parsing_Expected_Syntax_Help_Message",
      new FormattedLocalizableMessage(
        "Diagnos_Parsing_Class_Method_Tracer_Name_Arguments_Syntax_Key", getDirectiveKeyword()));
  }

  @Override
  public IDirective parseDirective(IClassSchemaPolicy d_schemaPolicy, String d_keyword, String[] d_arguments,
      String d_source, int d_lineNumber) throws ClassFileException, DGParserException,
    InvalidDirectiveException
  {
    IClassName d_class = d_schemaPolicy.getClassName(d_arguments[0]);
    IMethodName d_method = d_schemaPolicy.getMethodName(d_arguments[1]);
    // The tracer fields are read from the last two slots, 4 and 5, before the label and flag in
    // slots 2 and 3. With both tracer and flag invalid, the tracer's exception is the one that
    // propagates.
    TracerName tname = TracerName.getTracerName(d_arguments[4]);
    String tparam = d_arguments[5];
    String label = d_arguments[2];
    FlagName fname = FlagName.getFlagName(d_arguments[3]);
    // Constructor order is class, method, tracer, parameter, label, flag. For example, arguments
    // A, m, L, F, T, p build the directive from A, m, T, p, L, F.
    return new TraceOneMethodExactClassLabeledDirective(d_source, d_lineNumber, d_class,
      d_method, tname, tparam, label, fname);
  }
}
