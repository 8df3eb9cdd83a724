package setup;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoFilepatternException;

public class gitpush extends TestBase{
	
		
	/**
	 * Stages only the tests folder of Stbt-Project and commits it. Commit errors propagate to the
	 * caller; push errors are printed as "Nothing to push".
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
	     // Force lets all branches and tags overwrite remote history that differs from the local
	     // repository.
	     pushCommand.setForce(true);
	     pushCommand.setPushAll();
	     pushCommand.setPushTags();
	     pushCommand.call();
	     System.out.println("Changes committed to Remote Git Server");
		}catch(Exception ex){
			System.out.println("Nothing to push");
		}
	}


}
