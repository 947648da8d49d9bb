/*
 * Reads and creates version records in the version table, each wrapped in a handler passed to call
 * with the caller's listener. getVersion leaves its pick in resultVersionItem, which starts as an
 * empty BBVersionItem; createVersion copies the stored id back into the item passed in.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.azure.BBVersionItem;
import com.microsoft.windowsazure.mobileservices.MobileServiceList;

public class BBAzureVersionAPI extends BBAzureBaseWebAPI
{
    public  BBVersionItem resultVersionItem = new BBVersionItem();

    public BBAzureVersionAPI(Context context, boolean sync)
	{
		super(context, sync);
	}
    
    /**
     * Reads every version row; a null or empty list gives false. More than one row still succeeds
     * but leaves "Duplicated version" in errorMsg.
     */
    public boolean getVersion(final OnAzureAPICompleteListener listener)
    {
    	boolean ret = call(new BBAzureWebAPIHandler() {
    				public boolean process()
    				{
    					boolean bRet = false;
    					try 
    					{
					    	MobileServiceList<BBVersionItem> versionList = mDatabase.versionTable.read(null, mSync);
							if (versionList == null || versionList.size() == 0)
							{		
								bRet = false;
							}
							else
							{
								if (versionList.size() != 1)
									errorMsg = "Duplicated version";

								// The index comes from getTotalCount(), the count the read
								// reports, rather than from size(); with one row it is 0.
								resultVersionItem = versionList.get(versionList.getTotalCount() - 1);
								bRet = true;
							}
						} 
    					
    					catch (Exception e) 
    					{
	                        e.printStackTrace();
	                        errorMsg = e.getMessage();
	                        bRet = false;
						}
    					
    					return bRet;
    				}
    			}, listener);
    	
    	return ret;
    }
    
    
	public boolean createVersion(final BBVersionItem versionItem, final OnAzureAPICompleteListener listener)
	{
		boolean ret = call(new BBAzureWebAPIHandler() {
    				public boolean process()
    				{
    					boolean bRet = true;
    					try 
    					{
    						// Only the id is taken from the stored row.
    						BBVersionItem versionRet = mDatabase.versionTable.insert(versionItem, mSync);
    						versionItem.id = versionRet.id;
						} 
    					
    					catch (Exception e) 
    					{
	                        e.printStackTrace();
	                        errorMsg = e.getMessage();
	                        bRet = false;
						}
    					
    					return bRet;
    				}
    			}, listener);
    	
    	return ret;
	}
}
