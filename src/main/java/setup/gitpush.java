package setup;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoFilepatternException;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;

public class gitpush extends TestBase{
	
		
	/**
	 * Stages only the tests folder of Stbt-Project and commits it. Commit errors propagate to the
	 * caller; push errors and each branch's or tag's push status are printed.
	 */
	public static void pushtoRemote() throws IOException, NoFilepatternException, GitAPIException{
	
		Git git = Git.open(new File("Stbt-Project"));
		for(String text: git.status().call().getUntracked()){
		System.out.println("Untracked Files are : "+text);
		}
		
		git.add().addFilepattern("tests").call();
		
		for(String text: git.status().call().getUncommittedChanges()){
			System.out.println("Un Committed Changes are ;"+text);
			}
		
		git.commit().setMessage("Test Commit").call();
		System.out.println("Changes committed to Git Repository");
		
		try {
	     PushCommand pushCommand = git.push();
	     // Without force a branch or tag whose remote history the local repository lacks is
	     // rejected, not overwritten.
	     pushCommand.setForce(false);
	     pushCommand.setPushAll();
	     pushCommand.setPushTags();
	     for (PushResult result : pushCommand.call())
	    	 for (RemoteRefUpdate update : result.getRemoteUpdates())
	    		 System.out.println(update.getRemoteName()+" : "+update.getStatus());
	     System.out.println("Changes committed to Remote Git Server");
		}catch(Exception ex){
			System.out.println("Push failed : "+ex);
		}
		git.close();
	}


}
