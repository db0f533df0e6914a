/*
 * Stand-in for the platform's AbstractOperate: an operation invoked on a form, with its key and
 * its option variables. It is the source of the operation's before/after events.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {

    private final String operateKey;

    private final OperateOption option;

    public AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
