package com.zenlabex.hpc.ftraceviewer.ui.swt.jface;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * A content proposal provider that can make content proposals for combo
 * or text related controls that support arbitrary predicates.
 */
public class PredicateContentProposalProvider implements IContentProposalProvider {

	//The predicate to use when calculating the list of proposals.
	private Predicate<String[]> predicate;

	//The array of Strings to use as content proposals
	private String[] proposals;

	/**
	 * Constructs a PredicateContentProposalProvider whose content proposals will
	 * be empty by default.
	 */
	public PredicateContentProposalProvider() {
		this(new String[0]);
	}

	/**
	 * Constructs a PredicateContentProposalProvider whose content proposals will
	 * be the Strings provided. Content proposal matching will use string search method.
	 * 
	 * proposals  the array of Strings to return as proposals. Must not be <code>null</code>
	 */
	public PredicateContentProposalProvider(String[] proposals) {
		// By default matching is case-insensitive and finds the typed text anywhere in a proposal.
		this(proposals, IGNORECASE_MIDDLEWORDS);
	}

	/**
	 * Constructs a PredicateContentProposalProvider whose content proposals will
	 * be the Strings provided, and whose content proposal matching will be determined
	 * by the passed predicate.
	 * 
	 * proposals  the array of Strings to return as proposals. Must not be <code>null</code>
	 * @param predicate
	 *            the predicate that is applied to the array { contents, proposal }
	 *            to decide whether a proposal matches
	 * 
	 */
	public PredicateContentProposalProvider(String[] proposals, Predicate<String[]> predicate) {
		// The array is stored as given, so later changes to its elements change the proposals.
		this.proposals = proposals;
		this.predicate = predicate;
	}

	/*
	 * @see org.eclipse.jface.fieldassist.IContentProposalProvider#getProposals(java.lang.String, int)
	 */
	public IContentProposal[] getProposals(String contents, int position) {
		ArrayList<ContentProposal> list = new ArrayList<>();
		// make a proposal for every element that matches what the user typed so far

		for (int i = 0; i < proposals.length; i++) {
			// The predicate always receives { contents, proposal } in this order. It matches
			// against the whole field text, and position is ignored.
			if (predicate.apply(new String[] { contents, proposals[i] })) {
				list.add(new ContentProposal(proposals[i]));
			}
		}
		// Proposals keep their array order. The result is empty, never null, when nothing matches.
		return list.toArray(new IContentProposal[list.size()]);
	}

	/**
	 * Set the array of Strings which represent the content proposals returned
	 * by the receiver.
	 * 
	 * proposals
	 *            The array of Strings used for computing content proposals.
	 */
	public void setProposals(String[] proposals) {
		this.proposals = proposals;
	}

	/**
	 * Set the predicate to use when computing proposals.
	 * 
	 * @param predicate
	 *            the predicate to use
	 */
	public void setPredicate(Predicate<String[]> predicate) {
		this.predicate = predicate;
	}

	//predicate of ignored case, starting with the contents String
	public static final Predicate<String[]> IGNORECASE_FORWARDS = new Predicate<String[]>() {

		// Lowercasing with a fixed locale makes matching independent of the default locale. Empty
		// contents match every proposal.
		@Override
		public boolean apply(String[] args) {
			String contents = args[0];
			String proposal = args[1];
			
			// A proposal shorter than the typed text cannot contain it, so it is rejected before
			// any lowercasing.
			if (proposal.length() < contents.length()) {
				return false;
			}
			contents = contents.toLowerCase(Locale.ENGLISH);
			proposal = proposal.toLowerCase(Locale.ENGLISH);

			return proposal.startsWith(contents);
		}
	};

	//predicate of ignored case, ending with the contents String 
	public static final Predicate<String[]> IGNORECASE_BACKWORDS  = new Predicate<String[]>() {

		@Override
		public boolean apply(String[] args) {
			String contents = args[0];
			String proposal = args[1];
			
			if (proposal.length() < contents.length()) {
				return false;
			}
			contents = contents.toLowerCase(Locale.ENGLISH);
			proposal = proposal.toLowerCase(Locale.ENGLISH);

			return proposal.endsWith(contents);
		}
	};

	//predicate of ignored case, containing the contents String 
	public static final Predicate<String[]> IGNORECASE_MIDDLEWORDS = new Predicate<String[]>() {

		@Override
		public boolean apply(String[] args) {
			String contents = args[0];
			String proposal = args[1];
			
			if (proposal.length() < contents.length()) {
				return false;
			}
			contents = contents.toLowerCase(Locale.ENGLISH);
			proposal = proposal.toLowerCase(Locale.ENGLISH);

			return proposal.contains(contents);
		}
	};

}
