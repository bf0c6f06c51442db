/*
 * Constructor accepts a title, message and size but keeps none of them.
 */
package com.rentalix;

/**
 * @noinspection unused
 */
public class QrParams {
    public QrParams( String title, String msg, int height, int width
    ) {

    }
}
