/*
 * Supplies the six die types as rows for the add-die picker: each row uses the dice layout, with
 * the label bound to the hidden text view and an image of that die's highest face.
 */
package com.syleno.entertainment.multidice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public class DiceAdapter extends ArrayAdapter<String> {
	/**
	 * Row positions follow this order, and MultiDiceActivity maps a chosen label back to a die
	 * type by matching these same strings.
	 */
	private static String[] strings = { "D4", "D6", "D8", "D10", "D12", "D20" };
	
	public DiceAdapter( Context context ) {
		super(context, R.layout.dice, R.id.hidden, strings);
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		// The superclass builds or reuses the row and sets its label; only the image is set here.
		View row = super.getView(position, convertView, parent);
		ImageView imageHolder = row.findViewById(R.id.image);
		
		if ( strings[position] == "D4" ) imageHolder.setImageResource(R.drawable.mdd4_4);
		else if ( strings[position] == "D6" ) imageHolder.setImageResource(R.drawable.mdd6_6);
		else if ( strings[position] == "D8" ) imageHolder.setImageResource(R.drawable.mdd8_8);
		else if ( strings[position] == "D10" ) imageHolder.setImageResource(R.drawable.mdd10_10);
		else if ( strings[position] == "D12" ) imageHolder.setImageResource(R.drawable.mdd12_12);
		else if ( strings[position] == "D20" ) imageHolder.setImageResource(R.drawable.mdd20_20);
		
		return row;
	}
}
