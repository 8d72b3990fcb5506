/*
 * Base SWT panel whose empty hook methods subclasses override for loading, saving and finishing,
 * and which tracks unsaved edits in its direct child widgets. saveState stores each Text and Combo
 * text, and each plain radio or check selection, under the "Value" data key. testChange compares
 * the current values against those stored ones. saveState must run first, or getData returns null
 * and testChange throws NullPointerException.
 */
package it.dornetro.IBSignSCO.library;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CompositeExtend extends Composite {

	public CompositeExtend(Composite parent, int style) {
		super(parent, style);
	}
	
	public void loadContent() throws Exception {
	};
	
	/**
	 * By default this reports success without saving anything.
	 */
	public boolean finalSave() throws Exception {
		return true;
		
	}
	
	public void finalizeProc() {
	};

	public void setParam(Object[] obj) {
	};

	public void saveState() {
		Object[] figli=getChildren();
		for (int i = 0; i < figli.length; i++) {
			if (figli[i] instanceof Text) {
				Text t=(Text)figli[i];
				t.setData("Value", t.getText());
			};
			if (figli[i] instanceof Combo) {
				Combo t=(Combo)figli[i];
				t.setData("Value", t.getText());
			};
			if (figli[i] instanceof Button) {
				Button t=(Button)figli[i];
				// radio and check buttons only
				if ((t.getStyle()==(SWT.RADIO | SWT.LEFT | SWT.LEFT_TO_RIGHT)) || (t.getStyle()==(SWT.CHECK | SWT.LEFT | SWT.LEFT_TO_RIGHT)))
					t.setData("Value", t.getSelection());
			};
		}
	}

	public boolean testChange() {
		Object[] figli=getChildren();
		boolean change=false;
		for (int i = 0; i < figli.length; i++) {
			if (figli[i] instanceof Text) {
				Text t=(Text)figli[i];
				change=!t.getData("Value").equals(t.getText());
				if (change)
					return change;
			};
			if (figli[i] instanceof Combo) {
				Combo t=(Combo)figli[i];
				change=!t.getData("Value").equals(t.getText());
				if (change)
					return change;
			};
			if (figli[i] instanceof Button) {
				Button t=(Button)figli[i];
				// radio and check buttons only
				if ((t.getStyle()==(SWT.RADIO | SWT.LEFT | SWT.LEFT_TO_RIGHT)) || (t.getStyle()==(SWT.CHECK | SWT.LEFT | SWT.LEFT_TO_RIGHT))) {
					change=!t.getData("Value").equals(t.getSelection());
					if (change)
						return change;
				}
			};
		}
		return change;
	}

}
