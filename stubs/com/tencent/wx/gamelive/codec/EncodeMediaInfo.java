/* Stand-in for the live SDK's record of one encoded clip: the raw h264 and aac files the renderer
 * wrote and the parameters the muxer needs to put them in an mp4. */
package com.tencent.wx.gamelive.codec;

public class EncodeMediaInfo {
    public String h264FilePath;
    public String aacFilePath;
    public int width;
    public int height;
    public int fps;
}
