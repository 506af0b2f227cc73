package cn.telvotec.card.types;

/**
 * 文件目录表中的一项, value为文件ID
 */
public class Tag {
    public int value;
}
