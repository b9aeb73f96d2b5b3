/*
 * Shows an animated image decoded from a stream: the constructor reads the stream, shows frame 0
 * and starts a background thread, which keeps replacing the shared gif bitmap with the next frame
 * and requesting a redraw, and onDraw paints that bitmap at the top-left corner.
 */
package com.velbetix.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import java.io.InputStream;

public class GIFView extends ImageView implements Runnable
{
	private GIFDecode decode;
	private Thread th;
	private Bitmap gif;
	public int stopThread = 0;
	float x = 0;
	float y = 0;

	public GIFView( Context context, InputStream src )
	{
		super( context );

		th = null;
		decode = new GIFDecode();
		decode.read( src );
		gif = decode.getFrame( 0 );
		setImageBitmap( gif );
		setScaleType( ScaleType.FIT_CENTER );
		th = new Thread( this );
		th.start();
	}
	
	public void finished()
	{
		// Any nonzero value ends the run loop once its current frame and sleep are done.
		stopThread = 1;
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		canvas.drawBitmap( gif, 0, 0, new Paint() );
	}

	public void drawImage()
	{
		gif = decode.next();
		setImageBitmap( gif );
	}

	public void run()
	{
		// loop
		while ( stopThread == 0 )
		{
			try
			{
				GIFDecode.GifFrame frame = decode.nextFrame();
				gif = frame.image;
				postInvalidate();
				Thread.sleep( frame.delay );
			}
			catch ( Exception e )
			{
			}
		}
	}
}
