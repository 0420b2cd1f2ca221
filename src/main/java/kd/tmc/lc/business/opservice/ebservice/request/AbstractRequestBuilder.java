/*
 * Fills the header fields shared by all request builders; subclasses extend buildHeader and read
 * the data source, which is fixed at construction, through getDataSource.
 */
package kd.tmc.lc.business.opservice.ebservice.request;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;

public abstract class AbstractRequestBuilder implements IEBRequestBuilder {

	private final IEBRequestDataSource dataSource;

	public AbstractRequestBuilder(IEBRequestDataSource dataSource) {
		this.dataSource = dataSource;
	}

	protected EBHeader buildHeader() {
		EBHeader header = new EBHeader();
		header.setClientName(ResManager.loadKDString("金蝶下一代云ERP","AbstractRequestBuilder_0","tmc-lc-business", new Object[0]));
		header.setClientVersion("V1.0");
		// The code is the Base64 of the tenant id and account id joined as text. Both ids come
		// from the current RequestContext, which must exist on this thread.
		final String identificationCode = TmcBusinessBaseHelper.toBase64String((RequestContext.get().getTenantId() + RequestContext.get().getAccountId()).getBytes());
		header.setIdentificationCode(identificationCode);
		// Epoch milliseconds at the moment the header is built, not when it is sent.
		header.setRequestTime(new Date().getTime());
		header.setAccNo(dataSource.getAcctNo());
		header.setCurrency(dataSource.getCurrency());
		header.setCustomId(RequestContext.get().getTenantId());
		return header;
	}

	protected IEBRequestDataSource getDataSource() {
		return dataSource;
	}
}
