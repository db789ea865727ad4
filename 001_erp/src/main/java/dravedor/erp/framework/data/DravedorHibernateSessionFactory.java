/*
 * Interface for the Hibernate provider of one data area. It exposes the SessionFactory, opens
 * stateful or stateless sessions, rebuilds the factory, adds or drops table mappings, and closes.
 */
package dravedor.erp.framework.data;

import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;

public interface DravedorHibernateSessionFactory {
    
    SessionFactory getSessionFactory();
    
    Session openSession();
    
    StatelessSession openStatelessSession();
    
    void resetSessionFactory();
    
    void addTableMapping(Collection<GOT_Table> allTables);
    
    void removeTableMapping(List<String> allDynamicTableNames);
    
    void close();
}
