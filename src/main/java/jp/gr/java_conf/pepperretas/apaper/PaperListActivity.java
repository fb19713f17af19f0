/*
 * Lists saved papers as a grid of thumbnail cards and returns the name of the tapped paper's file
 * to the caller. onCreate turns each cache file into a PaperItem through loadPaper and collects
 * them in papers. Card sizes depend on the laid-out width, so onWindowFocusChanged sets
 * columnWidth and only then rebuilds the GridLayout, calling applySize on each card. Each
 * PaperItem owns one PaperItemView whose touch, click and long-click listeners set its selected
 * flag, which the thumbnail's onDraw reads. The static refreshThumbnails keeps the cache
 * thumbnails in step with the .apaper files.
 */
package jp.gr.java_conf.pepperretas.apaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class PaperListActivity extends Activity
{
	ArrayList< PaperItem > papers;
	LinearLayout paperLayout;
	FrameLayout frameLayout;
	ScrollView scrollView;
	GridLayout gridLayout;
	static final int thumbnailSize = ( int ) aPaperApplication.toPixels( 150f );
	
	/**
	 * ファイルディレクトリの.apaper ファイルに対応するサムネイルファイルが
	 * キャッシュディレクトリに無い場合はキャッシュファイルを作成し、
	 * 対応する.apaper ファイルの無いキャッシュファイルを削除します。
	 * @param context アプリの Activity や Service クラスなどの Context
	 */
	static void refreshThumbnails( Context context )
	{
		// Only names ending in ".apaper" are taken; thumbnails are matched against them by name in
		// isThumbnailOf.
		ArrayList< File > apaper_files = new ArrayList< File >( Arrays.asList( context.getFilesDir().listFiles( new FilenameFilter(){
			@Override
			public boolean accept( File dir, String filename )
			{
				if ( filename.endsWith( ".apaper" ) )
					return true;
				else
					return false;
			}
		} ) ) );
		ArrayList< File > thumbnail_files = new ArrayList< File >( Arrays.asList( context.getCacheDir().listFiles( new FilenameFilter(){
			@Override
			public boolean accept( File dir, String filename )
			{
				if ( filename.endsWith( ".apaper.thumbnail" ) )
					return true;
				else
					return false;
			}
		} ) ) );
		
		// 存在しているキャッシュファイルについて、フラグを対応するインデックスに立てる
		boolean[] exist_cache = new boolean[ thumbnail_files.size() ];
		
		// Each paper is compared with every thumbnail. For example, with papers a.apaper and
		// b.apaper and thumbnails a.apaper.thumbnail and c.apaper.thumbnail, a's thumbnail is
		// marked as kept, b gets a new thumbnail, and c's thumbnail is deleted below. A thumbnail
		// written in this loop is not in thumbnail_files, so the delete pass never sees it.
		for ( int i = 0; i < apaper_files.size(); i++ )
		{
			// キャッシュファイルが存在しているか？
			int key;
			for ( key = 0; key < thumbnail_files.size(); key++ )
				if ( isThumbnailOf( apaper_files.get( i ), thumbnail_files.get( key ) ) )
					break;
			
			// key reaches the list size only when no thumbnail matched this paper.
			if ( key >= thumbnail_files.size() )
			{
				File f = apaper_files.get( i );
				PaperData pd = null;
				
				ObjectInputStream in = null;
				// try-with-resources closes fis, and the finally block below closes the object
				// stream wrapped around it.
				try ( FileInputStream fis = new FileInputStream( f ) )
				{
					in = new ObjectInputStream( fis );
					pd = ( PaperData )( in.readObject() );
				}
				catch ( Exception e )
				{
					// A paper that cannot be read is only logged, so it gets no thumbnail and no
					// exception leaves this method.
					Log.d( "Error", f.getName() + " cannot be read! : " + e.toString() );
				}
				finally
				{
					try
					{
						// in is still null when opening the file or reading the stream header
						// threw; the file itself is closed with the try.
						if ( in != null )
							in.close();
					}
					catch ( Exception ignore ) {}
				}
				
				// pd is still null here when reading failed or threw.
				if ( pd != null )
				{
					// キャッシュ保存
					PaperDataThumbnailCache pdtc = new PaperDataThumbnailCache( pd, f );
					pdtc.saveToCache( context );
				}
			}
			else exist_cache[ key ] = true;
		}
		
		// 不要なキャッシュファイルを削除
		for ( int i = 0; i < thumbnail_files.size(); i++ )
			if ( !exist_cache[ i ] )
				thumbnail_files.get( i ).delete();
	}
	
	/**
	 * Returns null for directories, names with neither suffix, and files that fail to load. A
	 * ".apaper.thumbnail" file builds the item from cached data alone. A ".apaper" file is fully
	 * deserialized and its thumbnail cache is written again as a side effect.
	 */
	private PaperItem loadPaper( File f )
	{
		PaperDataThumbnailCache pdtc;
		PaperData pd = null;
		PaperItem item = null;
		
		if ( f.isFile() )
		{
			if ( f.getName().endsWith( ".apaper.thumbnail" ) )
			{
				pdtc = PaperDataThumbnailCache.loadFromFile( f );
				if ( pdtc != null )
					item = new PaperItem( pdtc );
			}
			else if ( f.getName().endsWith( ".apaper" ) )
			{
				ObjectInputStream in = null;
				try ( FileInputStream fis = new FileInputStream( f ) )
				{
					in = new ObjectInputStream( fis );
					pd = ( PaperData )( in.readObject() );
					item = new PaperItem( f, pd );
					
					// 再キャッシュ保存
					new PaperDataThumbnailCache( pd, f ).saveToCache( this );
				}
				catch ( Exception e )
				{
					Log.d( "Error", f.getName() + " cannot be read! : " + e.toString() );
				}
				finally
				{
					try
					{
						if ( in != null )
							in.close();
					}
					catch ( Exception ignore ) {}
				}
			}
		}
		return item;
		
	}
	
	// thumbnail が paper (.apaper ファイル) のサムネイルファイルか
	static boolean isThumbnailOf( File paper, File thumbnail )
	{
		// Example: "note.apaper" matches "note.apaper.thumbnail". Any paper whose name lacks the
		// ".apaper" suffix matches nothing.
		return paper.getName().endsWith( ".apaper" )
			&& ( paper.getName() + ".thumbnail" ).equals( thumbnail.getName() );
	}
	
	/**
	 * One listed paper. file always names the .apaper file, even when the item was built from its
	 * cache thumbnail, so clicking and deleting act on the paper itself.
	 */
	class PaperItem
	{
		final File file;	// .apaper ファイル位置
		final String paperName;
		final Bitmap thumbnail;
		final PaperItemView view;
		
		/**
		 * Read by PaperThumbnailView.onDraw: a selected card draws a tighter shadow blur and
		 * shifts its bitmap onto the shadow.
		 */
		boolean selected;
		
		public PaperItem( PaperDataThumbnailCache pdtc )
		{
			this.file = pdtc.parent_PaperData_file;
			this.paperName = pdtc.paper_name;
			this.thumbnail = pdtc.getThumbnail();
			this.view = new PaperItemView( PaperListActivity.this );
			selected = false;
		}
		public PaperItem( File file, PaperData pd )
		{
			this.file = file;
			this.paperName = pd.paper_name;
			this.thumbnail = pd.getThumbnail();
			this.view = new PaperItemView( PaperListActivity.this );
			selected = false;
		}
		
		/**
		 * Card with the square thumbnail stacked above the centred title. It must get applySize
		 * before it is shown, because the sizes come from columnWidth.
		 */
		class PaperItemView extends LinearLayout
		{
			PaperThumbnailView thumbnailView;
			TextView titleView;
			
			public PaperItemView( Context context )
			{
				super( context );
				setOrientation( LinearLayout.VERTICAL );
				// A software layer is needed for the BlurMaskFilter shadow in onDraw, since
				// hardware-accelerated drawing ignores mask filters.
				setLayerType( View.LAYER_TYPE_SOFTWARE, null );
				
				// 用紙サムネイルを追加
				thumbnailView = new PaperThumbnailView( PaperListActivity.this );
				
				addView( thumbnailView );
				
				// 用紙タイトルを追加
				titleView = new TextView( PaperListActivity.this );
				
				titleView.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL );
				
				titleView.setTextColor( getResources().getColor( 2131034239 ) );
				titleView.setTextSize( TypedValue.COMPLEX_UNIT_SP, 18.0f );
				titleView.setTypeface( Typeface.SANS_SERIF );
				
				titleView.setText( paperName );
				
				addView( titleView );
				
				// A tap returns the paper's file name as the "file_name" extra with RESULT_OK and
				// closes the list.
				setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( View view )
					{
						PaperItemView _view = PaperItemView.this;
						PaperItem _pi = _view.getItem();
						
						if ( !_pi.selected )
						{
							_pi.selected = true;
							_view.invalidate();
						}
						
						_view.invalidate();
						
						// 選択した用紙のファイル名を返す
						Intent data = new Intent();
						// Only the bare name is sent, not the directory.
						data.putExtra( "file_name" , file.getName() );
						setResult( RESULT_OK , data );
						finish();
					}
				} );
				
				// A long press keeps the card highlighted and asks for confirmation before
				// deleting the paper.
				setOnLongClickListener( new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick( View view )
					{
						PaperItemView _view = PaperItemView.this;
						PaperItem _pi = _view.getItem();
						
						if ( !_pi.selected )
						{
							_pi.selected = true;
							_view.invalidate();
						}
						
						new AlertDialog.Builder( new ContextThemeWrapper( PaperListActivity.this , 2131558562 ) )
							.setTitle( paperName )
							.setMessage( getString( 2131492931 ) )
							.setPositiveButton( getString( 2131493115 ) , new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dlg , int which )
								{
									try
									{
										// Removes the .apaper file and drops the item from papers.
										// The card leaves the screen only when
										// onWindowFocusChanged rebuilds the grid from papers. The
										// orphaned cache thumbnail is left for refreshThumbnails
										// to delete.
										file.delete();
										PaperItem.this.getActivity().papers.remove( PaperItem.this );
									}
									catch ( Exception ignore ) {}
								}
							} )
							.setNegativeButton( getString( 2131493024 ) , new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dlg , int which )
								{
									PaperItemView _view = PaperItemView.this;
									PaperItem _pi = _view.getItem();
									
									// Cancelling clears the highlight set by the long press.
									_pi.selected = false;
									_view.invalidate();
								}
							} )
							.setCancelable( false )
							.show();
						
						return true;
					}
				} );
				
				// Gives pressed feedback. The highlight is set on down and cleared on cancel,
				// scroll, or release outside the card.
				setOnTouchListener( new View.OnTouchListener()
				{
					@Override
					public boolean onTouch( View view, MotionEvent event )
					{
						final int action = event.getAction();
						PaperItemView _pi_view = PaperItemView.this;
						PaperItem _pi = _pi_view.getItem();
						
						switch ( action )
						{
						case MotionEvent.ACTION_DOWN:
							_pi.selected = true;
							_pi_view.invalidate();
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_SCROLL:
							_pi.selected = false;
							_pi_view.invalidate();
							break;
						case MotionEvent.ACTION_UP:
							// Releasing inside the bounds keeps the highlight, so the card still
							// looks pressed while the click handler finishes the activity.
							if ( !( 0f <= event.getX() && event.getX() <= _pi_view.getWidth()
								 && 0f <= event.getY() && event.getY() <= _pi_view.getHeight() ) )
							{
								_pi.selected = false;
								_pi_view.invalidate();
							}
							break;
						}
						// Returning false passes the event on to the view's own handling, which is
						// what fires the click and long-click listeners above.
						return false;
					}
				} );
			}
			
			/**
			 * Example: with columnWidth 300, the padding is 15, the thumbnail is 300×300, and the
			 * title is 270 wide.
			 */
			public void applySize()
			{
				final int padding = ( int )( columnWidth * 0.05f );
				setPadding( 0 , padding , 0 , padding );
				
				LinearLayout.LayoutParams lay_params = new LinearLayout.LayoutParams( columnWidth , columnWidth );
				lay_params.gravity = Gravity.CENTER;
				thumbnailView.setLayoutParams( lay_params );	// square
				
				lay_params = new LinearLayout.LayoutParams( columnWidth - padding * 2 , LayoutParams.WRAP_CONTENT );
				lay_params.gravity = Gravity.CENTER;
				titleView.setLayoutParams( lay_params );
			}
			
			class PaperThumbnailView extends View
			{
				public PaperThumbnailView( Context context )
				{
					super( context );
				}
				
				@Override
				public void onDraw( Canvas canvas )
				{
					float scale;
					
					super.onDraw( canvas );
					canvas.save();
					
					// Compares aspect ratios to choose the limiting side, then fits the bitmap to
					// 90% of that side. Example: for a 300×300 view and a 200×400 bitmap, 1 > 0.5,
					// so scale = 270/400 = 0.675. The offsets are then (444.4−200)/2 ≈ 122 and
					// (444.4−400)/2 ≈ 22 in scaled units, which centres the bitmap.
					if ( ( float ) getWidth() / getHeight()
					   > ( float ) thumbnail.getWidth() / thumbnail.getHeight() )	// 横長の場合
					{
						scale = getHeight() * 0.90f / thumbnail.getHeight();
					}
					else	// 縦長の場合
					{
						scale = getWidth() * 0.90f / thumbnail.getWidth();
					}
					canvas.scale( scale , scale );
					canvas.translate( ( getWidth() / scale - thumbnail.getWidth() ) / 2
									, ( getHeight() / scale - thumbnail.getHeight() ) / 2  );
					
					Paint shadow_paint = new Paint();
					shadow_paint.setStyle( Paint.Style.FILL );
					shadow_paint.setColor( getResources().getColor( 2131034230 ) );
					// Blur radius and offset are divided by scale so they keep the same on-screen
					// size after canvas.scale.
					shadow_paint.setMaskFilter( new BlurMaskFilter(
							aPaperApplication.toPixels( ( selected ? 2f : 5f ) / scale ) ,
							BlurMaskFilter.Blur.NORMAL
					) );
					float shadow_translate = aPaperApplication.toPixels( 3f / scale );
					canvas.drawRect( new RectF(
							shadow_translate + 0f ,
							shadow_translate + 0f ,
							shadow_translate + thumbnail.getWidth() ,
							shadow_translate + thumbnail.getHeight()
					), shadow_paint );
					// A selected bitmap is moved onto its shadow, so it looks pressed down.
					if ( selected )
						canvas.translate( shadow_translate , shadow_translate );
					
					canvas.drawBitmap( thumbnail , 0f , 0f , null );
					
					// Undoes the scale and translations from the save above, so later drawing is
					// unaffected.
					canvas.restore();
				}
			}
			
			final PaperItem getItem()
			{
				return PaperItem.this;
			}
		}
		
		final PaperListActivity getActivity()
		{
			return PaperListActivity.this;
		}
	}
	
	/**
	 * Set only in onWindowFocusChanged; applySize reads it, so cards must not be sized before the
	 * first focus gain.
	 */
	int columnWidth;
	
	Status mode = Status.NEWTRAL;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// setTheme has to run before setContentView so the layout inflates with the dark theme.
		if ( PaperActivity.settings.darkTheme )
			setTheme( 2131558564 );
		
		setContentView( 2131361821 );
		mode = Status.NEWTRAL;
		papers = new ArrayList< PaperItem >();
		
		paperLayout = ( LinearLayout ) findViewById( 2131230883 );
		frameLayout = ( FrameLayout ) findViewById( 2131230965 );
		scrollView = ( ScrollView ) findViewById( 2131230888 );
		
		// サムネイル取得
		for ( File file : getCacheDir().listFiles() )
		{
			PaperItem pi = loadPaper( file );
			
			if ( pi != null )
				papers.add( pi );
		}
	}
	
	@Override
	public void onDestroy()
	{
		// リサイクル
		for ( PaperItem item : papers )
			if ( item.thumbnail != null )
				item.thumbnail.recycle();
		
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );
		// Runs on each focus gain, after layout, when paperLayout's size is known. Example, with
		// thumbnailSize at 300 px: for 1080×1920, commonSize/2 = 540 ≥ 300, which gives 2 columns
		// of 540. For 500×800, 250 < 300, which gives floor(500/300) = 1 column of 500.
		if ( hasFocus )
		{
			// 実際の画面（見える領域）でサムネイルサイズ計算
			final int commonSize = Math.min( paperLayout.getWidth() , paperLayout.getHeight() );
			// 画面に入る最大 PaperItemView 列数
			final int column = ( int )( ( commonSize / 2 >= thumbnailSize )?
									    ( float ) paperLayout.getWidth() / ( commonSize / 2 ) :
									    Math.floor( ( float ) paperLayout.getWidth() / thumbnailSize ) );
			columnWidth = paperLayout.getWidth() / column;
			
			// GridLayout を生成
			frameLayout.removeView( gridLayout );
			
			// The previous grid is removed and a new one built, so repeated focus gains do not
			// stack grids.
			gridLayout = new GridLayout( this );
			gridLayout.setColumnCount( column );
			
			FrameLayout.LayoutParams lay_params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT );
			lay_params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			gridLayout.setLayoutParams( lay_params );
			
			// Minimum sizes make the tiled background fill the visible area even when there are
			// few papers.
			frameLayout.setMinimumHeight( paperLayout.getHeight() );
			frameLayout.setMinimumWidth( paperLayout.getWidth() );
			
			BitmapDrawable paper_background = new PaperBackgroundDrawable( getResources() , 2131165320 );
			paper_background.setTileModeX( Shader.TileMode.MIRROR );
			paper_background.setTileModeY( Shader.TileMode.MIRROR );
			frameLayout.setBackground( paper_background );
			
			frameLayout.addView( gridLayout );
			
			// レイアウトに用紙を追加
			for ( int i = 0; i < papers.size(); ++i )
			{
				// Items whose file no longer exists are skipped.
				if ( papers.get( i ).file.exists() )
				{
					// A view can have only one parent, so the card is detached from the previous
					// grid before it is added to the new one.
					ViewGroup parent = ( ViewGroup ) papers.get( i ).view.getParent();
					if ( parent != null )
						parent.removeAllViews();
					papers.get( i ).view.applySize();
					gridLayout.addView( papers.get( i ).view );
				}
			}
		}
	}
}
