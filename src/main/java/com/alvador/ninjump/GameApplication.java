/*
 * Supplies the engine application with the game's resources and classes. Initializing the class
 * loads the native libraries fmodex and then game, before any instance exists. The engine then
 * asks the anonymous resources object for drawable and string ids by resource type, and for the
 * main activity and application classes by class type. It gets 0 or null for any type not listed.
 */
package com.alvador.ninjump;

import com.eltanix.bf_core.application.BFSApplicationResources;
import com.eltanix.bf_core.application.BFSEngineApplication;

public class GameApplication extends BFSEngineApplication {
    static {                      
    	System.loadLibrary("fmodex");
    	System.loadLibrary("game");       	
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    protected BFSApplicationResources createApplicationResources() {
        return new BFSApplicationResources() {

            @Override
            public int getResourceId(ResourceType resType) {
                int result = 0;
                
                switch (resType) {
                	// The three icon types fall through to one case, so they all map to the same
                	// drawable.
                	case ResourceType_ApplicationIcon:
                	case ResourceType_NotificationIconSmall:
                	case ResourceType_NotificationIconLarge:
                		result = R.drawable.icon;
                		break;
                	
                	case ResourceType_SplashScreen:
                		result = R.drawable.bfs;
                		break;
                		
                	case ResourceType_ApplicationName:
                		result = R.string.app_name;
                		break;
                		
                	// Any other resource type yields 0, which Android never assigns as a resource
                	// id.
                	default:
                		result = 0;
                		break;                	
                }
                
                return result;
            }

            @Override
            @SuppressWarnings("rawtypes")
            public Class getClass(ClassType classType) {
                Class result = null;
                
                switch (classType) {
                    case ClassType_MainActivity:
                        result = GameActivity.class;
                        break;
                        
                    case ClassType_MainApplication:
                        result = GameApplication.class;
                        break;
                        
                    default:
                        result = null;
                }
                
                return result;
            }
        };
    }
}
