package jp.gr.java_conf.pepperretas.apaper;

import android.content.Context;

enum ReturnHeight
{
	AUTO( 2131493055 ),
	ZOOM_VIEW_HEIGHT_80( 2131493053 ),
	ZOOM_VIEW_HEIGHT_100( 2131493051 ),
	RULE_LINE_HEIGHT_100( 2131493057 );
	
	private final int str_resId;
	
	private ReturnHeight( final int str_resId )
	{
		this.str_resId = str_resId;
	}
	
	/**
	 * Label から ReturnHeight を取得します
	 * 
	 * @param label 各モードのラベル文字列
	 * @return 引数の String リソースに対応するモード
	 */
	static public ReturnHeight fromLabel( final Context cxt , final String label )
	{
		// Compares localized label strings, so the label must come from the same Context's
		// resources. Returns null when no label matches.
		for ( ReturnHeight mode : ReturnHeight.values() )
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
