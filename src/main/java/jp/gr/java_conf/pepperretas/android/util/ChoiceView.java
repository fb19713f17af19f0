/*
 * A sized view that works as one option in a linked group: link builds one shared list of members,
 * and a click selects this view and deselects the others, redrawing each.
 */
package jp.gr.java_conf.pepperretas.android.util;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ChoiceView extends View {
	ArrayList<ChoiceView> group;
	public boolean selected = true;

	public ChoiceView(Context context, int width, int height) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onChoiceClicked();
			}
		});
		setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				return onChoiceLongClicked();
			}
		});
	}
	
	private void select(){
		selected = true;
		invalidate();
	}
	private void deselect(){
		selected = false;
		invalidate();
	}
	/**
	 * Any group the other view already had is replaced by this view's list, not merged. Link
	 * leaves this view selected and the others deselected without redrawing them.
	 */
	public void link(ChoiceView choiceView){
		if(group==null){
			group = new ArrayList<ChoiceView>();
			group.add(this);
		}
		if(! group.contains(choiceView)){
			group.add(choiceView);
		}
		for(int i=0; i<group.size(); i++){
			if(group.get(i) != this){
				group.get(i).group = group;
				group.get(i).selected = false;
			} else {
				group.get(i).selected = true;
			}
		}
	}
	/**
	 * Requires link to have run first, since group is null until then.
	 */
	public void selectExclusively(){
		for(int i=0; i<group.size(); i++){
			if(group.get(i) != this){
				group.get(i).deselect();
			} else {
				group.get(i).select();
			}
		}
	}
	protected void onChoiceClicked(){
		selectExclusively();
	}

	protected boolean onChoiceLongClicked(){
		return false;
	}
}
