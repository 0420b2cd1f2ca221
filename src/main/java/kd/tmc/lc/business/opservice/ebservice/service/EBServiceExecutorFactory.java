/*
 * Picks the executor that runs bank-enterprise services. In a few recognised development and
 * smoke-test tenants, a mock executor is loaded by class name through reflection; everywhere else
 * the standard EBServiceExecutor is created. Recognition reads the tenant and account from the
 * current request context and also requires a mock table to exist.
 */
package kd.tmc.lc.business.opservice.ebservice.service;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.executor.EBServiceExecutor;

/**
 * 提供EBServiceExecutor实现
 */
public class EBServiceExecutorFactory {

	public static IEBServiceExecutor getEBServiceExecutor(){
		if(isTestEvn()){
			// 测试环境使用mock执行器
			String mockClzName = "kd.tmc.bei.unittest.mock.EBServiceMockExecutor";
			try {
				Class<?> mockClz = Class.forName(mockClzName);
				// newInstance needs an accessible no-argument constructor. Any failure to load,
				// instantiate or cast the class is turned into a KDBizException whose message
				// names only the class.
				return (IEBServiceExecutor) mockClz.newInstance();
			} catch (Exception e) {
				throw new KDBizException("Mock Executor not found: " + mockClzName);
			}
		}else{
			// 提供正常同步逻辑Executor
			return new EBServiceExecutor();
		}
	}
	
	/**
	 * 同步mock
	 * 本地开发环境，冒烟环境等开发测试环境默认走mock
	 */
	private static boolean isTestEvn(){
		boolean existInterfaceInfo = DB.exitsTable(DBRouteConst.TMC, "t_bei_interfaceinfomock");
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		boolean isLocalEvn = "tenant_devfi_dev".equals(tenantId) && "1150100171577623552".equals(accountId);
		boolean isPatchSmokeEvn = "tenant_patchfi_smoke".equals(tenantId)&& "201912162149311205".equals(accountId);
		boolean isBaselineSmokeEvn = "baseline_smoke".equals(tenantId) 
				&& ("1562834230588".equals(accountId) || "1113059203489991680".equals(accountId));
		// Both conditions must hold: the mock table exists, and the tenant/account pair matches
		// one of the listed combinations. A matching tenant without the table still gets the real
		// executor.
		return existInterfaceInfo && (isLocalEvn  || isPatchSmokeEvn || isBaselineSmokeEvn);
	}
}
