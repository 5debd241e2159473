import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
	private int baseOffset=0;
    public byte []data;
	public int columns;
	public int rows;
    public int frameDataSize;
	public Image []frames;
	private int headerOffset;
    
    //-------------------------------------------------------------------
    // Read short
    //-------------------------------------------------------------------
    public static final int readShort(byte[] b, int offset)
    {
		// Big-endian unsigned 16-bit read: bytes 0x01, 0x2C give 300.
		return (((b[offset++] << 8) & 0xff00) |
		        (b[offset] & 0xff));
    }
    
    //-------------------------------------------------------------------
    // Sprite Sheet Image Data
    //-------------------------------------------------------------------
    public SpriteSheet(byte[] resource)
    {
		data=resource;
		columns=resource[2]&0xff;
		// The header is 4 bytes plus a 12-byte record per column, so the row table starts here.
		// With 3 columns it starts at 40.
		headerOffset=4+12*columns;
		
		// Get the size of the frame data
        frameDataSize=SpriteSheet.readShort(data,headerOffset);
		rows=data[headerOffset+2]&0xff;
		frames=new Image[columns*rows];
    }
    
    //-------------------------------------------------------------------
    // Free image data in range
    //-------------------------------------------------------------------
    public void clearRange(int frameStart,int frameLine)
    {
	    // A negative start sets the last frame relative to the line width
	   	int frameFirst=0, frameEnd=columns+frameStart;
	    int iLineStart=0, iLineEnd=rows-1;
        int i, j;
        
        // Check for range of one frame
        if (0<=frameStart)
            frameEnd=frameFirst=frameStart;
        
        // Check for range of one line
        if (-1!=frameLine)
            iLineEnd=iLineStart=frameLine;
            
        // Clear the range of frames
    	for (j=iLineStart; j<=iLineEnd; j++)
    		for (i=frameFirst; i<=frameEnd; i++)
                frames[j*columns+i]=null;
    }
    
    //-------------------------------------------------------------------
    // Build missing frames in range
    //-------------------------------------------------------------------
    public void loadRange(int frameStart,int frameLine)
    {
	    // A negative start sets the last frame relative to the line width
	   	int frameFirst=0, frameEnd=columns+frameStart;
	    int i,j,iLineStart=0,iLineEnd=rows-1;
        
        // Check for range of one frame
        if (0<=frameStart)
            frameEnd=frameFirst=frameStart;
        
        // Check for range of one line
        if (-1!=frameLine)
            iLineEnd=iLineStart=frameLine;
            
        // Build the range of frames
    	for (j=iLineStart; j<=iLineEnd; j++)
    		for (i=frameFirst; i<=frameEnd; i++)
                if (null==frames[j*columns+i])
    			    frames[j*columns+i]=buildFrame(i,j);
    }
    
    //-------------------------------------------------------------------
    // Build missing frames in a span of one line
    //-------------------------------------------------------------------
    public void loadSpan(int spanStart,int spanEnd,int spanLine)
    {
    	int i;
        
        // Default to the end of the line
        if (spanEnd == -1)
            spanEnd = columns;
            
        // Build the range of frames
    	for (i=spanStart; i<spanEnd; i++)
        {
            // A failing frame is reported and skipped, and the rest of the span is still built.
            try
            {
                if (null==frames[spanLine*columns+i])
    			    frames[spanLine*columns+i]=buildFrame(i,spanLine);
            }
            catch (Exception e)
            {
                System.out.println("error i: "+i+",  "+columns+", "+frames.length);
            }
        }
    }
    
	    private static byte []pngHeader=
	    {
	         (byte)0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a,
	    // IHDR chunk
	         0, 0, 0, 0x0d,          // length
	         0x49, 0x48, 0x44, 0x52, // type
	         0, 0, 0, 0x1e,          // width
	         0, 0, 0, 0x10,          // height
	         8,                      // bitdepth
	         3,                      // colortype
	         0,                      // compression
	         0,                      // filter
	         0                       // interlace
	    };

	    private static byte []pngTrailer=
    	{
	    // IEND chunk
	         0, 0, 0, 0,             // length
	         0x49, 0x45, 0x4e, 0x44, // type
	         (byte)0xae, 0x42, 0x60, (byte)0x82  //crc
    	};
    
        //=======================================================================
        // Create Image from Sprite Sheet Frame
        //=======================================================================
        private final Image buildFrame(int frame,int line)
        {
            int offset;
            int bitmapSize;
            byte []ndata;
            
            // Compute the offset in the data
            offset=4+frame*12;
            
            // Get the size of the bitmap data
    		bitmapSize=readShort(data,offset+4);
    		
        	// The buffer holds the header, a 4-byte IHDR CRC, the row data, the bitmap and the
        	// trailer. With 100 bytes of row data and 500 of bitmap that is 33+4+100+500+12 = 649.
        	ndata=new byte[pngHeader.length+4+frameDataSize+bitmapSize+pngTrailer.length];
        	
        	// Write the header
        	offset=pngHeader.length;
        	System.arraycopy(pngHeader, 0, ndata, 0, offset);
        	// Bytes 8..11 of the column record become the IHDR CRC, placed straight after the
        	// header.
        	System.arraycopy(data, 8+frame*12+4, ndata, offset, 4);
        	
        	// Write the frame details
        	System.arraycopy(data,headerOffset+frameDataSize*line+3,ndata,offset+4,frameDataSize);
        	offset+=frameDataSize;
        	
        	// Write the bitmap data
        	System.arraycopy(data,baseOffset+readShort(data,4+frame*12+2),ndata,offset+4,bitmapSize);
        	offset+=bitmapSize+4;
        	
	        // Write the trailer
	    	System.arraycopy(pngTrailer, 0, ndata, offset, pngTrailer.length);
        	
        	//-----------------------------------------------------------------------
        	// Copy key data from the first two packet
        	//-----------------------------------------------------------------------
        	
        	// Set the low byte of the image width
        	ndata[19]=data[4+frame*12+0];
        	
        	// Set the low byte of the image height
        	ndata[23]=data[4+frame*12+1];
        	
        	// Get the image bit depth
        	ndata[24]=data[3];
            		
        	return Image.createImage(ndata, 0, ndata.length);
        }
    
    //-------------------------------------------------------------------
    // Draw the frame
    //-------------------------------------------------------------------
	public final void drawFrame(int frame,int line,int x,int y,int anchor,Graphics g)
	{	
		// A frame built here is not stored in frames, so it is rebuilt on every draw until
		// loadRange or loadSpan caches it.
		Image img=frames[line*columns+frame];
		if (img==null)
		    img=buildFrame(frame,line);
		
		int ampos;
		ampos=(4+frame*12+6);
		
		// Bytes 6 and 7 of the column record are signed hotspot offsets that are subtracted from
		// the position.
		Game.drawImage(img,x-data[ampos],y-data[ampos+1],anchor,g);
	}	
	
    //-------------------------------------------------------------------
    // Draw the frame
    //-------------------------------------------------------------------
    public final void drawFrameFlipped(int frame,int line, int x, int y, int transform, boolean flip, int anchor,Graphics g)
    {	
    	Image img=frames[line*columns+frame];
    	int hotX,hotY;
    	
    	if (img==null)
    	    img=buildFrame(frame,line);
    	    
        hotX=data[4+12*frame+6];
        hotY=data[4+12*frame+7];
    	
    	// The horizontal mirror applies only with transform 2. It negates the hotspot x and swaps
    	// the anchor's LEFT and RIGHT bits.
    	if (flip && transform == 2) // horizontal flip
    	{
    	    hotX=-hotX;
    	    	    
            if((anchor&Graphics.LEFT)!=0)
                anchor=(anchor&~Graphics.LEFT)|Graphics.RIGHT;
            
            else
            if((anchor&Graphics.RIGHT)!=0)
                anchor=(anchor&~Graphics.RIGHT)|Graphics.LEFT;
    	}
    	
    	Game.drawTransformedImage(img,x-hotX,y-hotY,anchor,transform,g);
    }
    
} // End class SpriteSheet
