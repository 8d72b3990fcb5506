package it.dornetro.IBSignSCO.library;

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
	
	public boolean finalSave() throws Exception {
		return true;
		
	}
	
	public void finalizeProc() {
	};

	public void setParam(Object[] obj) {
	};

	public void saveState() {
		Object[] init=getChildren();
		for (int i = 0; i < init.length; i++) {
			if (init[i] instanceof Text) {
				Text t=(Text)init[i];
				t.setData("Value", t.getText());
			};
			if (init[i] instanceof Combo) {
				Combo t=(Combo)init[i];
				t.setData("Value", t.getText());
			};
			if (init[i] instanceof Button) {
				Button t=(Button)init[i];
				// radio and check buttons only
				if ((t.getStyle()==33570832) || (t.getStyle()==33570848))
					t.setData("Value", t.getSelection());
			};
		}
	}

	public boolean testChange() {
		Object[] init=getChildren();
		boolean change=false;
		for (int i = 0; i < init.length; i++) {
			if (init[i] instanceof Text) {
				Text t=(Text)init[i];
				change=!t.getData("Value").equals(t.getText());
				if (change)
					return change;
			};
			if (init[i] instanceof Combo) {
				Combo t=(Combo)init[i];
				change=!t.getData("Value").equals(t.getText());
				if (change)
					return change;
			};
			if (init[i] instanceof Button) {
				Button t=(Button)init[i];
				// radio and check buttons only
				if ((t.getStyle()==33570832) || (t.getStyle()==33570848)) {
					change=!t.getData("Value").equals(t.getSelection());
					if (change)
						return change;
				}
			};
		}
		return change;
	}

}
