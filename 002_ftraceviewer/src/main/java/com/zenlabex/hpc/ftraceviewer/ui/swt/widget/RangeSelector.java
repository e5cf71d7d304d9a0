package com.zenlabex.hpc.ftraceviewer.ui.swt.widget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class RangeSelector extends Composite {

	private static final int DEFAULT_STRIDE = 1;
	private static final int DEFAULT_MINIMUM = 0;
	private static final int DEFAULT_MAXIMUM = 99;
	
	private static final Pattern INVALID_CHAR = Pattern.compile("[^0-9\\s]");
	
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	
	private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();
	private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
	
	/**
	 * Adds the listener to the collection of listeners who will be notified when the widget's text is modified.
	 * 
	 * @param listener
	 */
	public void addModifyListener(ModifyListener listener) {
		this.modifyListeners.add(listener);
	}
	
	/**
	 * Removes the listener from the collection of listeners who will be notified when the widget's text is modified.
	 * 
	 * @param listener
	 */
	public void removeModifyListener(ModifyListener listener) {
		this.modifyListeners.remove(listener);
	}
	
	/**
	 * Adds the listener to the collection of listeners who will be notified when the widget is selected by the user.
	 * 
	 * @param listener
	 */
	public void addSelectionListener(SelectionListener listener) {
		this.selectionListeners.add(listener);
	}
	
	/**
	 * Removes the listener from the collection of listeners who will be notified when the widget is selected by the user.
	 * 
	 * @param listener
	 */
	public void removeSelectionListener(SelectionListener listener) {
		this.selectionListeners.remove(listener);
	}
	
	private int minimum = Integer.MIN_VALUE;
	private Label minimumLabel;
	
	private int maximum = Integer.MAX_VALUE;
	private Label maximumLabel;
	
	private int lowerValue = Integer.MIN_VALUE;
	private Spinner lowerSpinner;
	
	private int upperValue = Integer.MAX_VALUE;
	private Spinner upperSpinner;
	
	private int strideValue = -1;
	private Spinner strideSpinner;
	
	private RangeSlider rangeSlider;
	
	private Text inputText;
	
	
	/**
	 * Create a Composite which enables integer values to be selected from a range.
	 * 
	 * @param parent
	 * @param style
	 */
	public RangeSelector(Composite parent, int style) {
		super(parent, style);
		
		GridLayout gridLayout = new GridLayout(1, false);
		this.setLayout(gridLayout);
		
		Composite sliderComposite = new Composite(this, SWT.NONE);
		GridLayout gl_sliderComposite = new GridLayout(3, false);
		gl_sliderComposite.marginHeight = 0;
		sliderComposite.setLayout(gl_sliderComposite);
		sliderComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		minimumLabel = new Label(sliderComposite, SWT.NONE);
		minimumLabel.setText(Integer.toString(RangeSelector.DEFAULT_MINIMUM));
		
		rangeSlider = new RangeSlider(sliderComposite, SWT.NONE);
		rangeSlider.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		rangeSlider.setLayout(new GridLayout(1, false));
		
		maximumLabel = new Label(sliderComposite, SWT.NONE);
		maximumLabel.setText(Integer.toString(RangeSelector.DEFAULT_MAXIMUM));
		
		Composite spinnerComposite = new Composite(this, SWT.NONE);
		GridLayout gl_spinnerComposite = new GridLayout(6, false);
		gl_spinnerComposite.marginHeight = 0;
		spinnerComposite.setLayout(gl_spinnerComposite);
		spinnerComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		
		Label lowerLabel = new Label(spinnerComposite, SWT.NONE);
		lowerLabel.setText("Start");
		
		lowerSpinner = new Spinner(spinnerComposite, SWT.BORDER);
		GridData gd_lowerSpinner = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lowerSpinner.widthHint = 48;
		lowerSpinner.setLayoutData(gd_lowerSpinner);
		
		Label upperLabel = new Label(spinnerComposite, SWT.NONE);
		upperLabel.setText("End");
		
		upperSpinner = new Spinner(spinnerComposite, SWT.BORDER);
		GridData gd_upperSpinner = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_upperSpinner.widthHint = 48;
		upperSpinner.setLayoutData(gd_upperSpinner);
		
		Label strideLabel = new Label(spinnerComposite, SWT.NONE);
		strideLabel.setText("Stride");
		
		strideSpinner = new Spinner(spinnerComposite, SWT.BORDER);
		GridData gd_strideSpinner = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_strideSpinner.widthHint = 48;
		strideSpinner.setLayoutData(gd_strideSpinner);
		
		inputText = new Text(this, SWT.BORDER |SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		inputText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		// Behaviours must be installed before initControls, because the property listener is what
		// pushes the values into the labels, spinners and slider.
		initBehaiviors();
		initControls(DEFAULT_MINIMUM, DEFAULT_MAXIMUM, DEFAULT_STRIDE);
	}
	
	/**
	 * Sets up the behaviours to keep components synchronized.
	 */
	private void initBehaiviors() {
		rangeSlider.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both values are applied together, so a drag that moves both ends past the old
				// upper value is not clamped to it, then the input text follows.
				RangeSelector.this.setRangeValue(RangeSelector.this.rangeSlider.getLowerValue(), RangeSelector.this.rangeSlider.getUpperValue());
				RangeSelector.this.setInputValues();
				
				Event event = new Event();
				event.widget = RangeSelector.this;
				
				SelectionEvent selectionEvent = new SelectionEvent(event);
				// The forwarded event names this selector as its widget, not the inner control.
				// Listeners run after the value is stored, so they can read the getters. A
				// listener must not add or remove selection listeners while being notified, since
				// the list is being iterated.
				for (SelectionListener selectionListener: RangeSelector.this.selectionListeners) {
					selectionListener.widgetSelected(selectionEvent);
				}
			}
		});
		
		this.lowerSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				RangeSelector.this.setLowerValue(RangeSelector.this.lowerSpinner.getSelection());
				
				Event event = new Event();
				event.widget = RangeSelector.this;
				
				SelectionEvent selectionEvent = new SelectionEvent(event);
				for (SelectionListener selectionListener: RangeSelector.this.selectionListeners) {
					selectionListener.widgetSelected(selectionEvent);
				}
			}
		});
		
		this.upperSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				RangeSelector.this.setUpperValue(RangeSelector.this.upperSpinner.getSelection());
				
				Event event = new Event();
				event.widget = RangeSelector.this;
				
				SelectionEvent selectionEvent = new SelectionEvent(event);
				for (SelectionListener selectionListener: RangeSelector.this.selectionListeners) {
					selectionListener.widgetSelected(selectionEvent);
				}
			}
		});
		
		this.strideSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				RangeSelector.this.setStrideValue(RangeSelector.this.strideSpinner.getSelection());
				
				Event event = new Event();
				event.widget = RangeSelector.this;
				
				SelectionEvent selectionEvent = new SelectionEvent(event);
				for (SelectionListener selectionListener: RangeSelector.this.selectionListeners) {
					selectionListener.widgetSelected(selectionEvent);
				}
			}
		});
		
		// Text.setText also raises a modify event, so rewriting the text from setInputValues
		// notifies modify listeners as well as user edits do.
		this.inputText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {	
				Event event = new Event();
				event.widget = RangeSelector.this;
				
				ModifyEvent modifyEvent = new ModifyEvent(event);
				for (ModifyListener modifyListener: RangeSelector.this.modifyListeners) {
					modifyListener.modifyText(modifyEvent);
				}
			}
		});
		
		this.propertyChangeSupport.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				switch (e.getPropertyName()) {
					case "minimum":
						RangeSelector.this.rangeSlider.setMinimum(RangeSelector.this.minimum);
						RangeSelector.this.minimumLabel.setText(Integer.toString(RangeSelector.this.minimum));
						
						RangeSelector.this.lowerSpinner.setMinimum(RangeSelector.this.minimum);
						
						RangeSelector.this.upperSpinner.setMinimum(RangeSelector.this.minimum);
						
						// The stride never goes below 1.
						RangeSelector.this.strideSpinner.setMinimum(DEFAULT_STRIDE);
						// The stride may span the whole range inclusively. For example, minimum 0
						// and maximum 99 allow a stride of up to 100.
						RangeSelector.this.strideSpinner.setMaximum(RangeSelector.this.maximum - RangeSelector.this.minimum + DEFAULT_STRIDE);
						break;
					case "maximum":
						RangeSelector.this.rangeSlider.setMaximum(RangeSelector.this.maximum);
						RangeSelector.this.maximumLabel.setText(Integer.toString(RangeSelector.this.maximum));
						
						RangeSelector.this.lowerSpinner.setMaximum(RangeSelector.this.maximum);
						
						RangeSelector.this.upperSpinner.setMaximum(RangeSelector.this.maximum);
						
						RangeSelector.this.strideSpinner.setMinimum(DEFAULT_STRIDE);
						RangeSelector.this.strideSpinner.setMaximum(RangeSelector.this.maximum - RangeSelector.this.minimum + DEFAULT_STRIDE);
						break;
					case "lowerValue":
						// The field already holds the new value here. An out-of-order value is
						// pulled back through a nested setLowerValue, whose own event takes the
						// else branch and refreshes the slider and spinner. For example, with
						// upper at 20, setting lower to 30 leaves lower at 20.
						if (RangeSelector.this.upperValue < RangeSelector.this.lowerValue) {
							// ensure upperValue is always greater than or equal to lowerValue
							RangeSelector.this.setLowerValue(upperValue);
						} else {
							RangeSelector.this.rangeSlider.setLowerValue(RangeSelector.this.lowerValue);
							RangeSelector.this.lowerSpinner.setSelection(RangeSelector.this.lowerValue);
						}
						break;
					case "upperValue":
						if (RangeSelector.this.upperValue < RangeSelector.this.lowerValue) {
							// ensure upperValue is always greater than or equal to lowerValue
							RangeSelector.this.setUpperValue(lowerValue);
						} else {
							RangeSelector.this.rangeSlider.setUpperValue(RangeSelector.this.upperValue);
							RangeSelector.this.upperSpinner.setSelection(RangeSelector.this.upperValue);
						}
						break;
					case "strideValue":
						RangeSelector.this.strideSpinner.setSelection(RangeSelector.this.strideValue);
						break;
				}
			}
		});
	}
	
	/**
	 * Initialize the control values.
	 * 
	 * @param minimum
	 * @param maximum
	 * @param stride
	 */
	private void initControls(int minimum, int maximum, int stride) {
		this.setMinimum(minimum);
		this.setMaximum(maximum);
		this.setLowerValue(this.getMinimum());
		this.setUpperValue(this.getMaximum());
		// The stride is set after the minimum and maximum so its clamp uses the final range.
		this.setStrideValue(stride);
		
		this.setInputValues();
	}
	
	@Override
	protected void checkSubclass() {
		// this disables the check that prevents subclassing of SWT components
	}
	
	/**
	 * Return the minimum value.
	 * 
	 * @return minimum
	 */
	public int getMinimum() {
		return this.minimum;
	}
	
	/**
	 * Return the maximum value.
	 * 
	 * @return maximum
	 */
	public int getMaximum() {
		return this.maximum;
	}
	
	/**
	 * Return the lower value.
	 * 
	 * @return lowerValue
	 */
	public int getLowerValue() {
		return this.lowerValue;
	}
	
	/**
	 * Return the upper value.
	 * 
	 * @return upperValue
	 */
	public int getUpperValue() {
		return this.upperValue;
	}
	
	/**
	 * Return the stride value.
	 * 
	 * @return strideValue
	 */
	public int getStrideValue() {
		return this.strideValue;
	}
	
	/**
	 * Return the current text of the input component.
	 * 
	 * @return inputText.getText()
	 */
	public String getInputText() {
		return this.inputText.getText();
	}
	
	/**
	 * Return the integer values retrieved by parsing the input text
	 * as a space-delimited String of integers.
	 * 
	 * @return values
	 */
	public List<Integer> getInputValues() {
		List<Integer> values = new ArrayList<Integer>();
		
		String text = this.inputText.getText();
		
		// strip all invalid characters from the text
		text = RangeSelector.INVALID_CHAR.matcher(text).replaceAll("");
		
		// Splitting on single whitespace characters yields empty items between repeated spaces.
		// Those items, and numbers too large for int, fail parseInt and are skipped.
		for (String item: text.split("\\s")) {
			try {
				int value = Integer.parseInt(item);
				values.add(value);
			} catch (NumberFormatException nfe) {
				// skip the item
			}
		}
		
		return values;
	}
	
	/**
	 * Set the minimum value.
	 * The lower value will be constrained to an equal or greater value.
	 * The stride will also be constrained so that it does not exceed the magnitude of the range.
	 * 
	 * @param minimum
	 */
	public void setMinimum(int minimum) {
		// Java evaluates the old value before the assignment in the third argument, so the field
		// already holds the new value when listeners run, and the listener reads the fields.
		// PropertyChangeSupport sends no event when old and new are equal, so setting an unchanged
		// value never refreshes the controls.
		this.propertyChangeSupport.firePropertyChange("minimum", this.minimum, this.minimum = minimum);
		
		// The upper value is raised first when it lies below the new minimum, so it never falls
		// below the lower value; then the lower value, and the input text follows.
		if (this.upperValue < minimum) {
			this.propertyChangeSupport.firePropertyChange("upperValue", this.upperValue, this.upperValue = minimum);
		}
		if (this.lowerValue < minimum) {
			this.propertyChangeSupport.firePropertyChange("lowerValue", this.lowerValue, this.lowerValue = minimum);
			this.setInputValues();
		}
		
		if (maximum - minimum + 1 < strideValue) {
			this.propertyChangeSupport.firePropertyChange("strideValue", this.strideValue, this.strideValue = maximum - minimum + 1);
		}
	}
	
	/**
	 * Set the maximum value.
	 * The upper value will be constrained to an equal or lower value.
	 * The stride will also be constrained so that it does not exceed the magnitude of the range.
	 * 
	 * @param maximum
	 */
	public void setMaximum(int maximum) {
		this.propertyChangeSupport.firePropertyChange("maximum", this.maximum, this.maximum = maximum);
		
		// The lower value is lowered first when it lies above the new maximum, so it never rises
		// above the upper value; then the upper value, and the input text follows.
		if (maximum < this.lowerValue) {
			this.propertyChangeSupport.firePropertyChange("lowerValue", this.lowerValue, this.lowerValue = maximum);
		}
		if (maximum < this.upperValue) {
			this.propertyChangeSupport.firePropertyChange("upperValue", this.upperValue, this.upperValue = maximum);
			this.setInputValues();
		}
		
		if (maximum - minimum + 1 < strideValue) {
			this.propertyChangeSupport.firePropertyChange("strideValue", this.strideValue, this.strideValue = maximum - minimum + 1);
		}
	}
	
	/**
	 * Set the lower and upper values to the associated parameter values, constrained to the minimum and maximum value.
	 * 
	 * @param lowerValue
	 * @param upperValue
	 */
	public void setRangeValue(int lowerValue, int upperValue) {
		
		int currentLowerValue = this.lowerValue;
		int currentUpperValue = this.upperValue;
		
		// Both fields are assigned before either event fires, so the ordering check in the
		// listener compares the two new values. Setting them one at a time would compare against
		// the old partner. For example, moving 10..20 to 50..60 lower-first would clamp lower to
		// 20. Unlike setLowerValue and setUpperValue, this does not rewrite the input text.
		this.lowerValue = ((lowerValue < minimum) ? minimum : ((maximum < lowerValue) ? maximum : lowerValue));
		this.upperValue = ((upperValue < minimum) ? minimum : ((maximum < upperValue) ? maximum : upperValue));
		
		this.propertyChangeSupport.firePropertyChange("lowerValue", currentLowerValue, this.lowerValue);
		this.propertyChangeSupport.firePropertyChange("upperValue", currentUpperValue, this.upperValue);
	}
	
	/**
	 * Set the lower value to the associated parameter value, constrained to the minimum and maximum, then update the input text.
	 * 
	 * @param lowerValue
	 */
	public void setLowerValue(int lowerValue) {
		int nextValue = ((lowerValue < minimum) ? minimum : ((maximum < lowerValue) ? maximum : lowerValue));
		
		this.propertyChangeSupport.firePropertyChange("lowerValue", this.lowerValue, this.lowerValue = nextValue);
		
		this.setInputValues();
	}
	
	/**
	 * Set the upper value to the associated parameter value, constrained to the minimum and maximum, then update the input text.
	 * 
	 * @param upperValue
	 */
	public void setUpperValue(int upperValue) {
		int nextValue = ((upperValue < minimum) ? minimum : ((maximum < upperValue) ? maximum : upperValue));
		
		this.propertyChangeSupport.firePropertyChange("upperValue", this.upperValue, this.upperValue = nextValue);
		
		this.setInputValues();
	}
	
	/**
	 * Set the stride value to the associated parameter value, constrained to a minimum of 1 and a maximum of the range's magnitude. Then update the input text.
	 * 
	 * @param strideValue
	 */
	public void setStrideValue(int strideValue) {
		int minStride = DEFAULT_STRIDE;
		int maxStride = this.maximum - this.minimum + DEFAULT_STRIDE;
		
		// For example, with minimum 0 and maximum 9, a stride of 25 becomes 10 and a stride of 0
		// becomes 1.
		int nextValue = ((strideValue < minStride) ? minStride : ((maxStride < strideValue) ? maxStride : strideValue));
		
		this.propertyChangeSupport.firePropertyChange("strideValue", this.strideValue, this.strideValue = nextValue);
		
		this.setInputValues();
	}
	
	/**
	 * Update the input text to match the lower value, upper value and stride value.
	 */
	public void setInputValues() {
		this.setInputValues(this.lowerValue, this.upperValue, this.strideValue);
	}
	
	/**
	 * Update the input text with the values from lowerValue to upperValue in steps of strideValue.
	 * Nothing is changed while the values are still unset or the stride is not positive.
	 * 
	 * @param lowerValue
	 * @param upperValue
	 * @param strideValue
	 */
	public void setInputValues(int lowerValue, int upperValue, int strideValue) {
		// The initial MIN_VALUE, MAX_VALUE and -1 field values mean "not yet set". This lets
		// initControls set values one by one without writing partial text. It also means a range
		// whose upper value is exactly Integer.MAX_VALUE never produces text.
		if (lowerValue == Integer.MIN_VALUE || upperValue == Integer.MAX_VALUE || strideValue <= 0) {
			return;
		}
		
		List<Integer> values = new ArrayList<Integer>();
		
		// For example, lower 0, upper 10 and stride 3 give 0 3 6 9. The upper value appears only
		// when the stride divides the span.
		for (int i = lowerValue; i <= upperValue; i += strideValue) {
			values.add(i);
		}
		
		this.setInputValues(values);
	}
	
	/**
	 * Concatenate the collection of integers into a space-delimited String and set the text of the input component.
	 * 
	 * @param values
	 */
	public void setInputValues(List<Integer> values) {
		StringBuilder sb = new StringBuilder();
		
		for (int value: values) {
			sb.append(value + " ");
		}
		
		// Trim removes the trailing separator, and an empty list gives empty text.
		this.inputText.setText(sb.toString().trim());
	}

}
