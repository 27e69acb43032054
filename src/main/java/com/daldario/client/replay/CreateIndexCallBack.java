package com.daldario.client.replay;

/**
 * Native code calls this while building the query index. Whatever bytes it returns are used in
 * place of the item.
 */
public interface CreateIndexCallBack {
    /**
     * 创建索引时对内容进行处理的回调
     * @param indexItem
     * @return 处理后的内容
     */
    public byte[] callback(byte[] indexItem);
}
