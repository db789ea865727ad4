package dravedor.erp.framework.services;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 账套服务
 */
public class DataAreaServiceImpl implements DataAreaService {

	@Override
	public Map<String, String> getDataAreas() {
		Map<String, String> dataAreas = new LinkedHashMap<>();
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			dataAreas.put(dataArea.getName(), dataArea.getLabel());
		}
		return dataAreas;
	}
}
