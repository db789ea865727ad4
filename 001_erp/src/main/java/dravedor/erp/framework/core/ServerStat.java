package dravedor.erp.framework.core;

import java.util.Date;
import java.util.UUID;

/**
 * 服务器运行状态
 */
public final class ServerStat {

	private static final ServerStat STAT = new ServerStat();

	private final String serverStatId = UUID.randomUUID().toString();
	private volatile boolean started;
	private volatile Date serverStartedTime;

	private ServerStat() {
	}

	public static ServerStat getStat() {
		return STAT;
	}

	public String getServerStatId() {
		return serverStatId;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public Date getServerStartedTime() {
		return serverStartedTime;
	}

	public void setServerStartedTime(Date serverStartedTime) {
		this.serverStartedTime = serverStartedTime;
	}
}
