package com.dalnozo.internal;

/*
 *
 * This class converts camera frame format YUV420SP to RGB
 * In addition it has a method to return the sum or average values of red pixels in each frame
 *
 * */

public abstract class ImageProcessing {

    /**
     * Expects width*height luma bytes followed by rows of interleaved V,U bytes, each chroma row
     * shared by two luma rows, so even dimensions need width*height*3/2 bytes. Each pixel adds at
     * most 255 to the sum.
     */
    private static int decodeYUV420SPtoRedSum(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null) return 0;

        final int frameSize = width * height;

        // Used variables
        int redSum = 0;
        int yp = 0;

        //For each row
        for (int j = 0; j < height; j++) {
            // Example: width 4 and height 2 give frameSize 8, and rows 0 and 1 both read their
            // chroma from index 8.
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;

            //For each col
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & yuv420sp[yp]) - 16;
                // clip
                if (y < 0) y = 0;
                // One V,U pair covers two neighbouring pixels, so it is read on even columns and
                // reused on the following odd column.
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // YUV byte to RGB int
                int y1192 = 1192 * y;
                // Coefficients are scaled by 1024, so 262143 stands for 255 in 18 bits, and (r <<
                // 6) & 0xff0000 shifted down by 16 equals r >> 10; e.g. 262143 gives 255.
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Clip the channels to the 18-bit range
                if (r < 0) r = 0;
                else if (r > 262143) r = 262143;
                if (g < 0) g = 0;
                else if (g > 262143) g = 262143;
                if (b < 0) b = 0;
                else if (b > 262143) b = 262143;

                // Write the pixel into our area
                int rgb32Pix = 0xff000000 | ((r << 6) & 0xff0000);

                //Adds only the red color value to the redSum
                redSum += (rgb32Pix >> 16) & 0xff;
            }
        }


        //returns only the sum of the red values for the entire frame
        return redSum;
    }

    /**
     * Returns 0 for null input, and zero width or height gives 0.0/0.0 = NaN. Otherwise the result
     * lies in 0..255.
     */
    public static double decodeYUV420SPtoRedAvg(byte[] yuv420sp, int width, int height) {
        if (yuv420sp == null) return 0;

        final int frameSize = width * height;

        // Get the sum and divide by the area of the size of the frame to return the average value
        return (double) decodeYUV420SPtoRedSum(yuv420sp, width, height) / frameSize;
    }

}
