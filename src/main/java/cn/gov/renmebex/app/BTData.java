/*
 * A queued Bluetooth print item. It is either an entry with a type code and text, or a format
 * entry (type 1) that carries font size, alignment and line spacing and leaves text null.
 */
package cn.gov.renmebex.app;

/**
 * 蓝牙打印队列中的一项
 */
public class BTData {
    //0--文字 1--打印格式 2--条形码 3--二维码
    public int btType;
    public String text;
    public int fontSize;
    public int align;
    public int lineSpace;

    public BTData(int btType, String text) {
        this.btType = btType;
        this.text = text;
    }

    //打印格式
    public BTData(int fontSize, int align, int lineSpace) {
        this.btType = 1;
        this.fontSize = fontSize;
        this.align = align;
        this.lineSpace = lineSpace;
    }
}
