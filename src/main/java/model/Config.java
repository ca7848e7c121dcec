/*
 * Holds one set of settings: start and end coordinates, page count and size, title, author, a
 * local path and a crop origin and width. The constructor sets every field, and getters read them
 * back. The fields are package-private and not final, so code in this package can still change
 * them; startY has no getter.
 */
package model;

public class Config
{
   int       startX;
   int       startY;
   int       endX;
   int       endY;
   int       pageCount;
   int       pageSize;
   String    title;
   String    author;
   String    path;
   int       cropX;
   int       cropY;
   int       cropWidth;

   /**
    * The int parameters share one type, so swapping two of them, such as startX and startY, still
    * compiles; the argument order must match the field order.
    */
   public Config(final int startX, final int startY, final int endX,
                 final int endY, final int pageCount,
                 final int pageSize, final String title, final String auth,
                 final String localPath, final int cropX, final int cropY,
                 final int cropWidth)
   {
      this.startX = startX;
      this.startY = startY;
      this.endX = endX;
      this.endY = endY;
      this.pageCount = pageCount;
      this.pageSize = pageSize;
      this.title = title;
      this.author = auth;
      this.path = localPath;
      this.cropX = cropX;
      this.cropY = cropY;
      this.cropWidth = cropWidth;
   }

   public int getStartX()
   {
      return startX;
   }

   public int getEndY()
   {
      return endY;
   }

   public String getTitle()
   {
      return title;
   }

   public int getPageCount()
   {
      return pageCount;
   }

   public String getPath()
   {
      return path;
   }

   public int getCropX()
   {
      return cropX;
   }

   public int getCropY()
   {
      return cropY;
   }

   public String getAuthor()
   {
      return author;
   }

   public int getPageSize()
   {
      return pageSize;
   }

   public int getEndX()
   {
      return endX;
   }

   public int getCropWidth()
   {
      return cropWidth;
   }

}
