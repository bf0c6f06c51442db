/*
 * Plain holder for a QR code's size, content, label and description.
 */
package com.rentalix;

public class QrData {
    public int width;
    public int height;
    public String content;
    public String label;
    public String description;
}
