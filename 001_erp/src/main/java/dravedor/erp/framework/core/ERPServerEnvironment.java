package dravedor.erp.framework.core;

/**
 * 服务器环境：主目录由-Dg3.dir或容器目录得出
 */
class ERPServerEnvironment extends DravedorServerEnvironmentImpl {
}
