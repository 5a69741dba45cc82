/*
 * Keeps one shared map from project name to TargetConfig. The map is created on the first
 * getDefault, which loads every workspace project through TargetConfig.loadTargetConfig and logs
 * the message of each project that fails. The instance is assigned before load(), so a getDefault
 * call made during loading gets that same instance. add and remove are synchronized; lookups read
 * the map directly.
 */
package com.fenvavio.config.database;

import com.fenvavio.utils.general.Reporter;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;

public class TargetConfigDatabase
{
	// Fields
	private Map<String, TargetConfig> fTargetConfigs = new HashMap<String, TargetConfig>();
	private volatile static TargetConfigDatabase instance = null;
	
	public static synchronized TargetConfigDatabase getDefault(){
		if(instance == null){
			instance = new TargetConfigDatabase();
			load();
		}
		return instance;
	}
	
	public static void init(){
		getDefault();
	}
	
	private static void load(){
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject [] projects = workspace.getRoot().getProjects();
		if( projects != null ) {
			for(IProject project : projects){
				try{
					load(project);
				}catch(Exception e){
					Reporter.log(e.getMessage());
				}
			}
		}
	}
	
	private static void load(IProject project) throws Exception{
		TargetConfig.loadTargetConfig(project);
	}

	/**
	 * This prevents others from doing TargetConfigDatabase tcd = new TargetConfigDatabase();
	 */
	private TargetConfigDatabase()
	{
		super();
	}
	
	public synchronized void add(TargetConfig tc) throws Exception {
		// The first config added for a project name wins; later adds with the same name are
		// ignored, and this check never loads anything.
		if(findTargetConfig(tc.getProjectName(), false) == null){
			fTargetConfigs.put(tc.getProjectName(), tc);
		}
	}
	
	public TargetConfig findTargetConfig(String projectName) {
		return fTargetConfigs.get(projectName);
	}
	
	public TargetConfig findTargetConfig(String projectName, boolean loadIfMissing) throws Exception{
		TargetConfig tc = findTargetConfig(projectName);
		// Loads the named project and reads the map again; the result is still null if loading did
		// not register a config.
		if( tc == null && loadIfMissing ) {
			load(getProject(projectName));
			tc = findTargetConfig(projectName);
		}
		return tc;
	}
	
	public void saveAll(){
		// Every stored config is saved with both arguments null.
		fTargetConfigs.forEach((projectName, tc) -> tc.save(null, null));
	}
	
	private IProject getProject(String projectName) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
	}
	
	public synchronized void remove(TargetConfig tc) {
		fTargetConfigs.remove(tc.getProjectName());
	}
	
	public synchronized void remove(IProject project) {
		fTargetConfigs.remove(project.getName());
	}	
}
