/*
 * Keeps one DAO registered in ObjectContainer per data area id. A created or activated data area
 * gets a DAOStatelessSessionImpl if none is registered yet, and a disabled one has its DAO
 * removed, so a later activation builds a fresh one. Initialization does nothing.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaListener;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOStatelessSessionImpl;

/**
 * 为 DAO 打开数据区及关闭数据区
 */
public class DataAreaListenerForDAOImpl implements DataAreaListener {

    private static Logger log = Logger.getLogger(DataAreaListenerForDAOImpl.class);

    @Override
    public void onDataAreaIntialized(String dataAreaId) {
    }

    @Override
    public void onDataAreaCreated(String dataAreaId) {
        // The lookup and registration run between startUsingDataArea and endUsingDataArea on the
        // switcher registered under this fixed key; the finally block always ends that use, even
        // if construction throws.
        ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF")
                .startUsingDataArea(dataAreaId);
        try {
            DAO dao = ObjectContainer.getInstance(DAO.class, dataAreaId);
            // An existing DAO is kept, so repeated creation or activation calls for the same id do
            // not replace it.
            if (dao == null) {
                dao = new DAOStatelessSessionImpl(dataAreaId);
                ObjectContainer.registerInstance(DAO.class, dataAreaId, dao);

            }
        } finally {
            ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF")
                    .endUsingDataArea(dataAreaId);
        }
    }

    @Override
    public void onDataAreaActivated(String dataAreaId) {
        onDataAreaCreated(dataAreaId);
    }

    @Override
    public void onDataAreaDisabled(String dataAreaId) {
        ObjectContainer.removeInstance(DAO.class, dataAreaId);
    }
}
