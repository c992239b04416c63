// Common part of the portal control stand-ins (desktop, book, page, portlets): a node of the
// control tree with its title, definition label and request context, rendered depth first.
package standin.portal;

import java.util.ArrayList;
import java.util.List;

public abstract class Control
{
	private final String fTitle;
	private final String fDefinitionLabel;
	private Control fParent;
	private PortalContext fContext;
	private final List<Control> fChildren = new ArrayList<Control>();

	protected Control(String title, String definitionLabel)
	{
		fTitle = title;
		fDefinitionLabel = definitionLabel;
	}

	public <T extends Control> T add(T child)
	{
		((Control) child).fParent = this;
		fChildren.add(child);
		return child;
	}

	public Control getParent()
	{
		return fParent;
	}

	public String getTitle()
	{
		return fTitle;
	}

	public String getDefinitionLabel()
	{
		return fDefinitionLabel;
	}

	/**
	 * The context of the request being rendered: the control's own while it renders, else its
	 * parent's.
	 */
	public PortalContext getContext()
	{
		if (fContext != null)
			return fContext;
		return (fParent == null) ? null : fParent.getContext();
	}

	void setContext(PortalContext context)
	{
		fContext = context;
	}

	/**
	 * Writes the control's title line and then its children, indented.
	 */
	public void render(StringBuilder out)
	{
		int depth = 0;
		for (Control c = fParent; c != null; c = c.fParent)
			depth++;
		for (int i = 0; i < depth; i++)
			out.append("  ");
		out.append(getClass().getSimpleName()).append(' ').append(fTitle).append(renderContent()).append('\n');
		for (Control child : fChildren)
			child.render(out);
	}

	protected String renderContent()
	{
		return "";
	}
}
