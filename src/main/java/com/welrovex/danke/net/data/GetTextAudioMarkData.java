/*
 * Adds nothing to GetBookMarkData, so it sends and parses exactly what that request does.
 */
package com.welrovex.danke.net.data;

public class GetTextAudioMarkData extends GetBookMarkData{
}
