/*
 * Jersey application setup. It scans the com.cyderel.web package for resources and providers,
 * registers the request-context interceptor and the CORS filter by class, and binds each service
 * class to itself in HK2 so that resources can have them injected.
 */
package com.cyderel.web;

import com.cyderel.jdbc.CyderelMeta;
import com.cyderel.jdbc.JdbcService;
import com.cyderel.web.rest.service.AccessPolicyService;
import com.cyderel.web.rest.service.AuditService;
import com.cyderel.web.rest.service.DataClassificationService;
import com.cyderel.web.rest.service.DataService;
import com.cyderel.web.rest.service.DatasourceService;
import com.cyderel.web.rest.service.RedactionPolicyService;
import com.cyderel.web.rest.service.RestSourceService;
import com.cyderel.web.rest.service.SignalService;
import com.cyderel.web.rest.service.SystemService;
import com.cyderel.web.rest.service.UIWidgetService;
import com.cyderel.web.rest.service.UserGroupService;
import com.cyderel.web.rest.service.UserService;
import com.cyderel.web.rest.service.WorkspaceService;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.server.ResourceConfig;

public class CyderelWebApp extends ResourceConfig {
	/**
	 * Jersey's packages() scans recursively, so providers under this package, such as AuthFilter,
	 * are picked up too.
	 */
	private static final String[] resourcePackages = {"com.cyderel.web"};
	
	public CyderelWebApp() {
	       packages(resourcePackages);
	       register(RequestContextInterceptor.class);
	       register(CORSFilter.class);
	       // Each binding here is made without a scope, so HK2 builds a new instance for each
	       // injection rather than sharing one.
	       register(new AbstractBinder() {
				@Override
				protected void configure() {
					// each service class is bound to itself for injection
					bind(AccessPolicyService.class).to(AccessPolicyService.class);
					bind(DataService.class).to(DataService.class);
					bind(DatasourceService.class).to(DatasourceService.class);
					bind(SystemService.class).to(SystemService.class);
					bind(UserGroupService.class).to(UserGroupService.class);
					bind(UserService.class).to(UserService.class);
					bind(WorkspaceService.class).to(WorkspaceService.class);
					bind(RestSourceService.class).to(RestSourceService.class);
					bind(UIWidgetService.class).to(UIWidgetService.class);
					bind(AuditService.class).to(AuditService.class);
					bind(DataClassificationService.class).to(DataClassificationService.class);
					bind(RedactionPolicyService.class).to(RedactionPolicyService.class);
					bind(SignalService.class).to(SignalService.class);
					// These two classes come from the jdbc package but are bound here, so
					// resources can have them injected in the same way as the services.
					bind(JdbcService.class).to(JdbcService.class);
					bind(CyderelMeta.class).to(CyderelMeta.class);
				}
			});
		}
}
