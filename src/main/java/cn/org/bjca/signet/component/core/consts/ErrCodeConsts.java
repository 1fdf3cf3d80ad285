package cn.org.bjca.signet.component.core.consts;

/**
 * 错误码: 0x00000000 成功, 0x11000001 用户取消, 0x12200000 一般错误, 0x12200001 参数错误,
 * 0x14000001 网络不可用, 0x14100001 无相机权限, 0x14100002 不接受隐私协议, 0x14300001 本地无证书.
 * 代码中直接写出各错误码.
 */
public interface ErrCodeConsts {
}
