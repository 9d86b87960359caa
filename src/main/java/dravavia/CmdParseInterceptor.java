/*
 * Reads the protocol version from the raw header, picks the matching parser and stores the parsed
 * command, or null, on the data before continuing the chain. Later steps decide what a null cmd
 * means.
 */
package dravavia;

import com.lanbevel.sxaiglasses.core.data.Cmd;
import com.lanbevel.sxaiglasses.interceptor.IInterceptor;
import com.lanbevel.sxaiglasses.interceptor.data.ReceiveMsgData;

import pritatix.HeaderUtil;
import interceptor.InterceptorChain;
import ixvelia.DefaultBtCmdParser;
import ixvelia.BtCmdParser;

/**
 * 将原始数据解析成 cmd
 */
public final class CmdParseInterceptor implements IInterceptor {
    @Override
    public boolean intercept(InterceptorChain interceptorChain, ReceiveMsgData data) {
        byte[] originData = data.getData();
        // -1 is kept when readVersion throws, which falls into the final else branch and yields a
        // null cmd.
        int type = -1;
        try {
            //只有此函数会出现异常，在此 try 起来
            type = HeaderUtil.readVersion(originData);
        } catch (Exception e) {
        }
        // 按协议类型选择解析器
        BtCmdParser cmdParser;
        if (type == 1) {
            cmdParser = BtCmdParser.getInstance();
        } else if (type == 2) {
            // The default parser is created lazily under a class lock, so concurrent messages end
            // up sharing one instance.
            synchronized (DefaultBtCmdParser.class) {
                if (DefaultBtCmdParser.instance == null) {
                    DefaultBtCmdParser.instance = new DefaultBtCmdParser();
                }
                cmdParser = DefaultBtCmdParser.instance;
            }
        } else {
            cmdParser = null;
        }
        // Any version other than 1 or 2 gives no parser, and the chain still proceeds carrying a
        // null cmd, which CmdLogInterceptor treats as a parse error.
        final Cmd cmd = cmdParser == null ? null : cmdParser.parserCmd(data);
        data.setCmd(cmd);
        return interceptorChain.proceed(data);
    }
}
