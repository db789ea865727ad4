/*
 * Builds and hands out a chain of class loaders, one per layer name, each delegating to the loader
 * of the layer below it. initializeLayerClassLoaders reads the layer definitions, starts from the
 * root layer and walks upward. getLayerClassLoader builds the chain lazily and, for the app, plg
 * and ext layers, creates a missing loader on demand depending on the current layer. Solution
 * loaders and the current-layer loader come from ClassUtils, not from this map.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassLoaderManagerImpl implements ClassLoaderManager{
	
	private static Logger log = Logger.getLogger(ClassLoaderManager.class);
	/**
	 * Keyed by layer name. Initialization swaps in a LinkedHashMap so entries keep root-first
	 * order, and destroyLayerClassLoaders sets the field to null, which the next lookup treats as
	 * uninitialized.
	 */
	private Map<String,LayerClassLoader> layerClassLoaders = new ConcurrentHashMap<>();
	
	@Override
	public void initializeLayerClassLoaders(){
		// Builds only when the map is null or empty, so repeated calls reuse the existing loaders.
		if(layerClassLoaders==null ||layerClassLoaders.isEmpty()){
			layerClassLoaders = new LinkedHashMap<String, LayerClassLoader>();
			
			LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
			LayerDefination rootLayerDefination = definationManager.getRootLayer();
			// The root layer's loader delegates to the loader that loaded this class.
			LayerClassLoader rootLayerClassLoader = new LayerClassLoader(rootLayerDefination.getLayerName(),getClass().getClassLoader());
			layerClassLoaders.put(rootLayerDefination.getLayerName(),rootLayerClassLoader);
			
			// walk up the layer chain, each loader parented by the loader of the layer below
			if(!"Dravedor_ERP_No_More_Layer".equals(rootLayerDefination.getUpperLayer())){
				LayerDefination currentLayerDefination  = definationManager.getLayer(rootLayerDefination.getUpperLayer());
				// Stops at the sentinel upper-layer name or when getLayer returns null. Each new
				// loader's parent is looked up by its lower-layer name, so that layer must already
				// be in the map.
				while(currentLayerDefination!=null){
					LayerClassLoader layerClassLoader = new LayerClassLoader(currentLayerDefination.getLayerName(), layerClassLoaders.get(currentLayerDefination.getLowerLayer()));
					layerClassLoaders.put(currentLayerDefination.getLayerName(),layerClassLoader);
					if("Dravedor_ERP_No_More_Layer".equals(currentLayerDefination.getUpperLayer())){
						break;
					}
					currentLayerDefination = definationManager.getLayer(currentLayerDefination.getUpperLayer());
				}
			}
		}
		
		// Runs even when nothing was built, so every call resets the calling thread's context
		// loader to the current layer's loader.
		Thread.currentThread().setContextClassLoader(getCurrentLayerClassLoader());
	}
	
	@Override
	public LayerClassLoader getCurrentLayerClassLoader(){
		return ClassUtils.getCurrentLayerClassLoader();
	}
	
	@Override
	public synchronized LayerClassLoader getLayerClassLoader(String layerName) {
		if(layerClassLoaders==null ||layerClassLoaders.isEmpty()){
			initializeLayerClassLoaders();
		}
		LayerClassLoader layerClassLoader = layerClassLoaders.get(layerName);
		
		if(layerClassLoader==null) {
			try {
				LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
				String currentLayerName = definationManager.getCurrentLayer().getLayerName();
				// app is created under the ent loader only when the current layer is ent or app;
				// e.g. with current layer ent, asking for app adds an app loader whose parent is
				// the ent loader.
				if("app".equals(layerName) 
					&& ("ent".equals(currentLayerName) || "app".equals(currentLayerName))) {
					LayerClassLoader entLayerClassLoader = layerClassLoaders.get("ent");
					layerClassLoader = new LayerClassLoader(layerName, entLayerClassLoader);
					layerClassLoaders.put("app", layerClassLoader);
				} else if("plg".equals(layerName) 
					&& ("app".equals(currentLayerName) || "plg".equals(currentLayerName) || "ext".equals(currentLayerName))) {
					LayerClassLoader solutionLayerClassLoader = layerClassLoaders.get("app");
					layerClassLoader = new LayerClassLoader(layerName, solutionLayerClassLoader);
					layerClassLoaders.put("plg", layerClassLoader);
				} else if("ext".equals(layerName) 
					&& ("app".equals(currentLayerName) || "plg".equals(currentLayerName) || "ext".equals(currentLayerName))) {
					// This recursive call may first create the plg loader; the method's lock is
					// reentrant, so the nested call does not block.
					LayerClassLoader solutionPluginLayerClassLoader = getLayerClassLoader("plg");
					layerClassLoader = new LayerClassLoader(layerName, solutionPluginLayerClassLoader);
					layerClassLoaders.put("ext", layerClassLoader);
				}
			} catch(Exception e) {
				// Failures are only logged here; the null check below then turns them into an
				// ERPException.
				log.warn(String.format("获取【%s】层类加载器错误", layerName), e);
			}
		}
		if(layerClassLoader==null) {
			throw new ERPException(ERPExceptionType.ERROR,String.format("在层链中未找到层【%s】对应的类加载器",layerName));
		}
		return layerClassLoader;
	}
	
	@Override
	public synchronized LayerAppClassLoader getSolutionClassLoader(String solutionName) {
		return ClassUtils.getSolutionClassLoader(solutionName);
	}
	@Override
	public synchronized LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName) {
		return ClassUtils.getSolutionPluginClassLoader(solutionPluginName);
	}
	@Override
	public synchronized LayerAppClassLoader getSolutionExtensionClassLoader(String solutionName) {
		return ClassUtils.getSolutionExtensionClassLoader(solutionName);
	}

	@Override
	public void destroyLayerClassLoaders(){
		// After this, getLayerClassLoader rebuilds the chain because it finds the map null.
		if(layerClassLoaders!=null && !layerClassLoaders.isEmpty()){
			layerClassLoaders.clear();
			layerClassLoaders = null;
		}
	}
	@Override
	public ClassLoader getFrameworkClassLoader() {
		return FrameworkManager.class.getClassLoader();
	}
}
