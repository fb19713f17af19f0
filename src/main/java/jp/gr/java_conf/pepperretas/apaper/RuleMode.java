/*
 * Names the ruling styles a paper can use, each tied to a string resource for its display label.
 * fromLabel reverses getLabel by comparing the label against each constant's localized string.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;

import java.io.Serializable;

enum RuleMode implements Serializable
{
	NONE( 2131493063 ),
	HORIZON( 2131493061 ),
	VERTICAL( 2131493064 ),
	CROSS( 2131493060 ),
	MUSIC( 2131493062 );
	
	protected static final long serialVersionUID = 1L;
	
	private final int str_resId;
	
	private RuleMode( final int str_resId )
	{
		this.str_resId = str_resId;
	}
	
	/**
	 * Label から RuleMode を取得します
	 * 
	 * @param label 各モードのラベル文字列
	 * @return 引数の String リソースに対応するモード
	 */
	static public RuleMode fromLabel( final Context cxt , final String label )
	{
		// Linear scan in declaration order; returns null when no constant's label equals the given
		// text.
		for ( RuleMode mode : RuleMode.values() )
			if ( mode.getLabel( cxt ).equals( label ) )
				return mode;
		
		return null;
	}
	
	/**
	 * 各モードに対応する文字列リソースを返します。
	 * 
	 * @return 各モード固有の String リソースの文字列
	 */
	public String getLabel( Context context )
	{
		return context.getString( str_resId );
	}
}
