package com.dorratra.ui.selection;

import com.toedter.calendar.JCalendar;
import com.dorratra.ui.WilyUIUtilities;
import com.dorratra.util.datetime.DateFormatException;
import com.dorratra.util.datetime.DateParser;
import com.dorratra.util.datetime.DateRangeParser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A Date Selection UI. This input field allows time data entry using a
 * text entry field and a deferred-popup date selection control.
 */
public class DateTimeSelector extends JPanel implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Sentinel compared with equals so the field shows NOW_STRING instead of a formatted time.
	 */
	public static final Date NOW_TIME = new Date(DateRangeParser.NOW.longValue());
	public static final String NOW_STRING = Messages.getString("DateSelector.NowDateValue"); //$NON-NLS-1$
	
	protected JButton calendarButton;
	protected JCalendar jcalendar;
	protected JPopupMenu popup;
	protected SimpleDateFormat dateFormatter;
	protected boolean dateSelected;
	private Date currentDate;
	private JTextField dateField;
	private List actionHandlers = new ArrayList();

	/**
	 * Creates the selector with its date text field and calendar popup button.
	 */
	public DateTimeSelector() {
		// Must exist before setLocale below, because the overridden setLocale forwards to
		// jcalendar.
		jcalendar = new JCalendar();

		setLayout(new BorderLayout());
		// Also creates dateFormatter through initDateFormatter, which the text field sizing below
		// depends on.
		setLocale(Locale.getDefault());

		jcalendar.getDayChooser().addPropertyChangeListener(this);
		// Fires "day" even when the same day is clicked again, so reselecting it still closes the
		// popup.
		jcalendar.getDayChooser().setAlwaysFireDayProperty(true);

		dateField = new JTextField(dateFormatter.toLocalizedPattern().length());
		FontMetrics fm = dateField.getFontMetrics(dateField.getFont());
		// Pattern width plus 45 pixels of extra room.
		int stringWidth = fm.stringWidth(dateFormatter.toLocalizedPattern()) +45;
		int stringHeight = fm.getHeight();
		dateField.setMinimumSize(new Dimension(stringWidth, stringHeight));

		dateField.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				leaveTextField();
			}
		});
		add(dateField, BorderLayout.CENTER);

		URL iconURL = this.getClass().getResource("calendar.png"); //$NON-NLS-1$
		ImageIcon icon = new ImageIcon(iconURL);
		calendarButton = new JButton(icon);
		calendarButton.setMargin(new Insets(0,0,0,0));
		calendarButton.addMouseListener(new CalendarButtonHandler());
		calendarButton.setToolTipText(Messages.getString("DateTimeSelector.buttonToolTip")); //$NON-NLS-1$
		calendarButton.setMnemonic(KeyEvent.VK_C);
		add(calendarButton, BorderLayout.EAST);
		calendarButton.setMargin(new Insets(0,0,0,0));

		popup = new JPopupMenu() {
			private static final long serialVersionUID = 8576609049658976435L;
			public void setVisible(boolean b) {
				Boolean isCanceled = (Boolean) getClientProperty("JPopupMenu.firePopupMenuCanceled"); //$NON-NLS-1$
				// Showing is always allowed. Hiding is allowed only after a day was chosen or when
				// the popup is being cancelled; other hide requests are ignored.
				if (b || (! b && dateSelected) || (isCanceled!=null && (! b && isCanceled.booleanValue()))) {
					super.setVisible(b);
				}
			}
		};
		popup.setLightWeightPopupEnabled(true);
		popup.add(jcalendar);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#setEnabled(boolean)
	 */
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		dateField.setEnabled(b);
		calendarButton.setEnabled(b);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#setToolTipText(java.lang.String)
	 */
	public void setToolTipText(String v) {
		super.setToolTipText(v);
		dateField.setToolTipText(v);
	}

	/**
	 * Invoked when date text field loses focus so updates can take place.
	 */
	protected void leaveTextField() {
		try {
			updateDateFromText();
		} catch (DateFormatException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), Messages.getString("DateSelector.EntryError"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
		}
	}

	/**
	 * Invoked when in text field to parse date and update user interface elements.
	 * 
	 * @return <code>true</code> if the date changed, <code>false</code> otherwise
	 * @throws DateFormatException
	 *             If there is an error in the currently entered date in the text
	 *             field.
	 */
	protected boolean updateDateFromText() throws DateFormatException {
		String text = dateField.getText().trim();

		Date newDate = currentDate;

		// Handle Now Special Case
		if (text.equalsIgnoreCase(NOW_STRING)) {
			// Matching is case-insensitive, and the field is rewritten to the exact NOW_STRING.
			newDate = NOW_TIME;
			dateField.setText(NOW_STRING);
		} else if (text.length() == 0) {
			// Handle blank
			newDate = null;
		} else {
			// Handle valid date	
			try {
				newDate = DateParser.getInstance().parseTimestamp(text);
			} catch (DateFormatException e) {
				Calendar sample = Calendar.getInstance();
				// Example timestamp, formatted in the current locale, for the error message.
				sample.set(1999, Calendar.MARCH, 31, 11, 30);
				throw new DateFormatException(Messages.getString("DateSelector.InvalidDateMessage", text, dateFormatter.format(sample.getTime()), NOW_STRING)); //$NON-NLS-1$
			}
		}
		// Do not fire if nothing changed
		if (newDate == currentDate || (newDate != null && newDate.equals(currentDate))) return false;
		currentDate = newDate;
		updateText();
		fireDateUpdatedEvent();
		return true;
	}

	/**
	 * Locale-specific initialization
	 */
	private void initDateFormatter(Locale locale) {
		dateFormatter = (SimpleDateFormat) DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
	}

	/**
	 * Toggles the calendar popup when the calendar button is clicked.
	 */
	private class CalendarButtonHandler extends MouseAdapter {
		private boolean popupAlreadyOpen;

		public void mousePressed( MouseEvent e ) {
			// The visibility at press time decides what release does, so clicking the button
			// toggles the popup.
			popupAlreadyOpen = popup.isVisible();
		}

		public void mouseReleased( MouseEvent e ) {
			if ( popupAlreadyOpen ) {
				popup.setVisible( false );
				popupAlreadyOpen = false;
			} else {
				showCalendar();
			}
		}
	}

	/**
	 * Invoked to pop up calendar (user choice action from button widget). Guaranteed
	 * to be invoked with a good date in the text field, if possible.
	 */
	public void showCalendar() {
		// Aligns the popup's right edge with the button's right edge. For example, a 20-pixel
		// button and a 200-pixel popup give x = -180.
		int x = calendarButton.getWidth() - (int) popup.getPreferredSize().getWidth();
		int y = calendarButton.getY() + calendarButton.getHeight();
		try {
			// Parses pending text first so the calendar can open on it.
			updateDateFromText();
		} catch (DateFormatException e1) {
			// Ignore since calendar is perfectly functional
		}
		// Move calendar to current date, if present
		if (currentDate != null && ! currentDate.equals(NOW_TIME)) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentDate);
			jcalendar.setCalendar(calendar);
		}

		popup.show(calendarButton, x, y);
		// Cleared after showing, so the popup stays open until a day is picked or it is cancelled.
		dateSelected = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("day")) { //$NON-NLS-1$
			// Must be set before hiding, otherwise the overridden setVisible ignores the request.
			dateSelected = true;
			popup.setVisible(false);
			setDate(jcalendar.getCalendar().getTime());
		}
		
		// Runs for every property change from the day chooser, not only day picks.
		fireDateUpdatedEvent();
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#updateUI()
	 */
	public void updateUI() {
		super.updateUI();
		// JPanel's constructor calls updateUI before jcalendar is assigned, hence the null check.
		if (jcalendar != null) {
			SwingUtilities.updateComponentTreeUI( popup );		
		}
	}

	/**
	 * Overrides superclass method to intercept <code>Locale</code> changes and
	 * update underlying date parsing structures.
	 */
	public void setLocale(Locale l) {
		// Does not call super, so the panel's own locale is not changed. Only the calendar and the
		// formatter follow l.
		jcalendar.setLocale(l);
		initDateFormatter(l);
	}

	/**
	 * Always returns "DateSelector".
	 */
	public String getName() {
		return "DateSelector"; //$NON-NLS-1$
	}

	/**
	 * Return the date associated with this date selection component. Invocation of this method causes
	 * a field parse operation so it should be used sparingly.
	 *
	 * @return A <code>Date</code> object, <code>null</code> if the field is blank
	 * @exception DateFormatException thrown if date currently in text field is invalid. 
	 */
	public Date getDate() throws DateFormatException {
		updateDateFromText();
		return currentDate;
	}

	/**
	 * Set the date of this date selection component.
	 * 
	 * @param date
	 *            The date to set, <code>null</code> indicates the field is blank.
	 */
	public void setDate( Date date ) {
		// Unlike text or calendar edits, this does not notify listeners.
		currentDate = date;
		updateText();
	}

	/**
	 * Add an <code>ActionListener</code> for notification about date changed from user
	 * entry (text or calendar).
	 * 
	 * @param l The listener to add. 
	 */
	public synchronized void addActionListener(ActionListener l) {
		// Copy-on-write: fireDateUpdatedEvent iterates whichever list it read, so adding a
		// listener during a notification does not disturb that loop.
		ArrayList handlers = new ArrayList(actionHandlers);
		handlers.add(l);
		actionHandlers = handlers;
	}

	/*
	 * Fires a notification to all <code>ActionListener</code>s about the date changed
	 * 
	 */
	private void fireDateUpdatedEvent() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Date Changed"); //$NON-NLS-1$
		for (Iterator i = actionHandlers.iterator(); i.hasNext();) {
			((ActionListener)i.next()).actionPerformed(e);
		}

		
	}
	
	/**
	 * Update contents of date entry text field.
	 */
	private void updateText() {
		// Null shows blank, the NOW sentinel shows NOW_STRING, and any other date uses the
		// locale's short date and time format.
		if (currentDate == null) {
			dateField.setText("");
		} else if (currentDate.equals(NOW_TIME)) {
			dateField.setText(NOW_STRING);
		} else {
			dateField.setText(dateFormatter.format(currentDate));
		}
	}

	/**
	 * Manual demo: the button shows the parsed date or the parse error.
	 */
	public static void main( String[] args ) {
		WilyUIUtilities.setLookAndFeel();

		JFrame frame = new JFrame( "DateChooser" );
		final JPanel p = new JPanel( new GridLayout( -1, 1 ) );
		final DateTimeSelector s = new DateTimeSelector();
		JButton button = new JButton( "show" );
		p.add( s );
		p.add( button );

		button.addActionListener (new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				try{
					JOptionPane.showMessageDialog( p, "date: " + s.getDate() ); 
				} catch (Exception ex){
					JOptionPane.showMessageDialog( p, "Error in date: {0} " + ex ); 
				}
			}
		});

		frame.getContentPane().add( p );
		frame.pack();
		frame.setVisible( true );
	}
}
