package com.talnoro.use.jpa;
import com.talnoro.base.Util;
import com.talnoro.cellculture.model.Cell;
import com.talnoro.cellculture.model.Flask;
import com.talnoro.cellculture.model.Procedure;
import com.talnoro.cellculture.model.ProcedureType;
import com.talnoro.cellculture.model.ProcedureValue;
import com.talnoro.fwa.model.AwaitingQC;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.BatchQC;
import com.talnoro.fwa.model.HBatch;
import com.talnoro.fwa.model.Reason;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.mail.model.MailSettings;
import com.talnoro.mail.model.ReasonMail;
import com.talnoro.pts.model.User;
import com.talnoro.requests.model.BatchRequest;
import com.talnoro.requests.model.RequestStatus;
import com.talnoro.rnd.model.ProjectUserLevel;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.Prefix;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.model.Action;
import com.talnoro.use.model.Structure;
import com.talnoro.use.model.meta.Document;
import com.talnoro.use.model.meta.Note;
import com.talnoro.use.model.meta.NoteType;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.SimpleEmail;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every write here first persists an Action for the acting user and stamps its id on the rows it
 * creates (action_id) or switches off (action_off_id). Rows are soft-deleted this way and never
 * removed, so each change can be traced to one user action.
 */
public class StructureImpl implements StructureInterface{
	private EntityManager entityManager;
	
	@Override
	@Transactional
	public void uploadDocument(long actiontype_id, long structure_id, Document document, User user) throws Exception{
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(46l);
		getEntityManager().persist(action);
		// The document is persisted before logging so that its id exists for the action log link.
		getEntityManager().persist(document);
		actionLog(structure_id, document.getDocument_id(), actiontype_id, action.getAction_id());
	}
	@Override
	@Transactional
	public Long addReason(Reason reason, Long division_id, Long user_id) {
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(47l);
		getEntityManager().persist(action);
		// The reason is stamped with its creating action. supressReason later sets action_off_id
		// instead of deleting it.
		reason.setAction_id(action.getAction_id());
		reason.setDivision_id(division_id);
		entityManager.persist(reason);
		return reason.getReason_id();
	}
	@Override
	@Transactional
	public void editReason(Reason reason) {
		// Merges without creating an Action, so the edit leaves no audit entry; the same holds for
		// editNoteType.
		entityManager.merge(reason);
	}
	
	@Override
	@Transactional
	public void supressReason(Reason reason, Long user_id) {
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(48l);
		getEntityManager().persist(action);
		reason.setAction_off_id(action.getAction_id());
		entityManager.merge(reason);
	}
	
	@Override
	@Transactional
	public void editBatch(Batch batch, HBatch hbatch, long actionname, long user_id) {
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(actionname);
		getEntityManager().persist(action);
		// The history row takes the new action id, and the batch itself is merged with whatever
		// state the caller set.
		hbatch.setAction_id(action.getAction_id());
		entityManager.persist(hbatch);
		entityManager.merge(batch);
	}
	@Override
	@Transactional
	public void pasteSamples(Long division_id, List<Position> positions, Map<Long, Long> existing_position_id_batch_collection_id, User user, UploadInfo uploadInfo) throws Exception{
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(15l);
		getEntityManager().persist(action);
		int i=0;
		// Map entries are paired with positions by index, so the map's iteration order decides
		// which position each entry gets. positions needs at least as many elements as the map has
		// entries, or get(i) throws IndexOutOfBoundsException.
		for(Map.Entry<Long,Long> e: existing_position_id_batch_collection_id.entrySet()){
			Long structure_id=e.getValue();
			// The sample is detached from its old location before the target is checked. If the
			// check fails, the RuntimeException rolls back the whole @Transactional call,
			// including moves already made in earlier loop passes.
			inactivateParentStructure(structure_id, e.getKey(), 9l, action.getAction_id());
			Position pos=positions.get(i);
			long id=pos.getNode();
			int row=pos.getRow();
			int col=pos.getCol();
			i++;
			List<?> is_empty=this.sampleLocationList(id, row, col);
			if(!is_empty.isEmpty()){
				// Callers read the reason from uploadInfo, since the thrown exception carries no
				// message.
				uploadInfo.setCode("Specified location is not empty");
				throw new RuntimeException();
			}
			Structure vial=this.vialLocation(division_id, id, row, col, action);
			actionLog(structure_id, vial.getStructure_id(), 9l, action.getAction_id());
		}
	}
	@Override
	@Transactional
	public void resetBatch(Batch batch, HBatch hbatch, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(16l);
		getEntityManager().persist(action);
		hbatch.setAction_id(action.getAction_id());
		entityManager.persist(hbatch);
		entityManager.merge(batch);
	}
	
	@Override
	@Transactional
	public void resetVials(List<Long> vials, List<NameValue> cv, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(18l);
		getEntityManager().persist(action);
		for(Long structure_id: vials) {
			for(NameValue nv: cv) {
				// Entries with name id 16 are left as they are. Every other value is written to
				// each vial under this one action.
				if(nv.getName_id()!=16L)
					updateValue(structure_id, nv.getName_id(), nv.getValue(), 4L, action.getAction_id());
			}
		}
	}
	
	@Override
	@Transactional
	public void mailSave(MailSettings mail, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(30l);
		getEntityManager().persist(action);
		// Any active settings row for the same structure and type is closed with this action
		// before the new row is saved under the same action id. The replacement is recorded as one
		// action.
		Query update=entityManager.createNativeQuery("update USE_MailSettings set action_off_id=:action_off_id where structure_id=:structure_id and type_id=:type_id and action_off_id is null");
		update.setParameter("structure_id", mail.getStructure_id());
		update.setParameter("type_id", mail.getType_id());
		update.setParameter("action_off_id", action.getAction_id());
		update.executeUpdate();
		mail.setAction_id(action.getAction_id());
		getEntityManager().persist(mail);
	}
	
	@Override
	@Transactional
	public void mailSuppress(Long mailsettings_id, User user){
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(30l);
		getEntityManager().persist(action);
		// Matches by id alone, so a row that is already switched off gets its action_off_id
		// overwritten with this action.
		Query update=entityManager.createNativeQuery("update USE_MailSettings set action_off_id=:action_off_id where mailsettings_id=:mailsettings_id");
		update.setParameter("mailsettings_id", mailsettings_id);
		update.setParameter("action_off_id", action.getAction_id());
		update.executeUpdate();
	}
	
	@Override
	public void mail(MailSettings mail, String message) throws Exception{
		// The stored password goes through Util.decrypt and is used only as the SMTP credential.
		String password=Util.decrypt(mail.getPassword());
		Email email = new SimpleEmail();
		email.setCharset("utf-8");
		email.setDebug(false);
		email.setHostName(mail.getHostname());
		// The port is held as text. A non-numeric value throws NumberFormatException before
		// anything is sent.
		email.setSmtpPort(Integer.valueOf(mail.getMtpport()));
		email.setAuthenticator(new DefaultAuthenticator(mail.getUsername(), password));
		email.setFrom(mail.getSender());
		email.setSubject(mail.getSubject());
		email.setMsg(message);
		// Up to five recipients; empty fields are skipped. A null field throws
		// NullPointerException here. If all five are empty, commons-email refuses to send for lack
		// of a receiver.
		if(!mail.getTo1().equals(""))
			email.addTo(mail.getTo1());
		if(!mail.getTo2().equals(""))
			email.addTo(mail.getTo2());
		if(!mail.getTo3().equals(""))
			email.addTo(mail.getTo3());
		if(!mail.getTo4().equals(""))
			email.addTo(mail.getTo4());
		if(!mail.getTo5().equals(""))
			email.addTo(mail.getTo5());
		// Turns on STARTTLS for the SMTP session.
		email.setTLS(true);
		email.send();
	}

	@Override
	public void mail(ReasonMail mail, String message) throws Exception{
		String password=Util.decrypt(mail.getPassword());
		Email email = new SimpleEmail();
		email.setCharset("utf-8");
		email.setDebug(false);
		email.setHostName(mail.getHostname());
		email.setSmtpPort(Integer.valueOf(mail.getMtpport()));
		email.setAuthenticator(new DefaultAuthenticator(mail.getUsername(), password));
		email.setFrom(mail.getSender());
		email.setSubject(mail.getSubject());
		email.setMsg(message);
		if(!mail.getTo1().equals(""))
			email.addTo(mail.getTo1());
		if(!mail.getTo2().equals(""))
			email.addTo(mail.getTo2());
		if(!mail.getTo3().equals(""))
			email.addTo(mail.getTo3());
		if(!mail.getTo4().equals(""))
			email.addTo(mail.getTo4());
		if(!mail.getTo5().equals(""))
			email.addTo(mail.getTo5());
		email.setTLS(true);
		email.send();
	}

	@Override
	@Transactional
	public void reasonEmailSave(Long division_id, Long reason_id, ReasonMail rm, User user){
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(30l);
		getEntityManager().persist(action);
		// Same close-then-insert pattern as mailSave, keyed by division and reason.
		Query update=entityManager.createNativeQuery("update USE_ReasonMail set action_off_id=:action_off_id where division_id=:division_id and reason_id=:reason_id and action_off_id is null");
		update.setParameter("division_id", division_id);
		update.setParameter("reason_id", reason_id);
		update.setParameter("action_off_id", action.getAction_id());
		update.executeUpdate();
		rm.setAction_id(action.getAction_id());
		rm.setDivision_id(division_id);
		rm.setReason_id(reason_id);
		getEntityManager().persist(rm);
	}
	
	@Override
	public void reasonEmail(Long division_id, Long reason_id, String message) throws Exception{
		// Reads the row that reasonEmailSave leaves active, the one with no action_off_id.
		ReasonMail rm=(ReasonMail)find("from ReasonMail where reason_id='"+reason_id+"' and division_id="+division_id+" and action_off_id is null");
		String password=Util.decrypt(rm.getPassword());
		Email email = new SimpleEmail();
		email.setCharset("utf-8");
		email.setDebug(false);
		email.setHostName(rm.getHostname());
		email.setSmtpPort(Integer.valueOf(rm.getMtpport()));
		email.setAuthenticator(new DefaultAuthenticator(rm.getUsername(), password));
		email.setFrom(rm.getSender());
		email.setSubject(rm.getSubject());
		email.setMsg(message);
		if(!rm.getTo1().equals(""))
			email.addTo(rm.getTo1());
		if(!rm.getTo2().equals(""))
			email.addTo(rm.getTo2());
		if(!rm.getTo3().equals(""))
			email.addTo(rm.getTo3());
		if(!rm.getTo4().equals(""))
			email.addTo(rm.getTo4());
		if(!rm.getTo5().equals(""))
			email.addTo(rm.getTo5());
		email.setTLS(true);
		email.send();
	}		
	
	@Override
	public String cellLine(Long passage_id){
		// Prefers the cell line of the batch linked through an active type 21 log. It falls back
		// to the column value with style 32 on an active type 32 child.
		Query batch=entityManager.createNativeQuery("select coalesce(ba.cellline,cv32.value) from USE_Structure st " +
				"left join USE_ActionLog al21 on st.structure_id=al21.structure_id and al21.actiontype_id=21 and al21.active=true " +
				"left join FWA_Batch ba on al21.parent_id=ba.batch_id " +
				"left join USE_ActionLog al32 on st.structure_id=al32.parent_id and al32.actiontype_id=32 and al32.active=true " +
				"left join USE_ColumnValue cv32 on al32.structure_id=cv32.columnvalue_id and cv32.columnstyle_id=32 " +
				"where st.structure_id="+passage_id);
		// An empty result gives null. The query runs a second time below, and getSingleResult
		// throws if more than one row matches.
		if(batch.getResultList().isEmpty())
			return null;
		String cell_line=(String)batch.getSingleResult();
		return	cell_line;
	}
	
	// Flasks without a name get one generated from the procedure type's prefix
	private void addFlasks(Long type, Long action_id, List<String> flaskids) {
		// An unknown procedure type returns without creating any flask.
		ProcedureType pt=getEntityManager().find(ProcedureType.class, type);
		if(pt==null) {
			return;
		}
		Prefix prefix=setPrefixes(pt.getPrefix_id()); 
		boolean gen=false;
		for(String fid: flaskids) {
			Flask flask=new Flask();
			flask.setAction_id(action_id);
			// Blank ids get a generated name only when the type has a prefix. Without one the
			// flask is saved with an empty name.
			if(fid.equals("")) {
				if(prefix!=null) {
					fid = generate(prefix);
					gen=true;
				}
			}
			flask.setName(fid);
			entityManager.persist(flask);
		}
		// Runs once after the loop, so prefix.getStart() is whatever generate left in the prefix
		// object. gen is true only when prefix is non-null.
		if(gen)
			changeNumericalValue(prefix.getPrefix_id(), 18l, 4l, prefix.getStart());
	}
	
	@Override
	@Transactional
	public void addThaw(Long type, Cell cell, Shipping shipping, Procedure procedure, Iterator<?> itActionNames, String nCByml, String cB, String cVials, List<String> flaskids, Long alert_id, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(58l);
		getEntityManager().persist(action);
		entityManager.persist(cell);
		// The cell id is read straight after persist, so it must be assigned at persist time.
		procedure.setCell_id(cell.getCell_id());
		entityManager.persist(procedure);
		ProcedureValue ThawDate= new ProcedureValue();
		ThawDate.setValue(nCByml);
		ThawDate.setActionname_id(1l);
		// These values hang off the procedure's own action_id, which the caller sets, not the thaw
		// Action created above.
		ThawDate.setAction_id(procedure.getAction_id());
		entityManager.persist(ThawDate);
		ProcedureValue PN= new ProcedureValue();
		PN.setValue(cB);
		PN.setActionname_id(2l);
		PN.setAction_id(procedure.getAction_id());
		entityManager.persist(PN);
		ProcedureValue NCBL= new ProcedureValue();
		NCBL.setValue(cVials);
		NCBL.setActionname_id(3l);
		NCBL.setAction_id(procedure.getAction_id());
		entityManager.persist(NCBL);
		actionNames(procedure, itActionNames);
		if(flaskids!=null) {
			addFlasks(type, procedure.getAction_id(), flaskids);
		}
		if(shipping!=null) {
			shipping.setAction_id(action.getAction_id());
			getEntityManager().persist(shipping);
			// Finds the vial that currently holds the cell line through an active type 9 link.
			// Shipping then retires that link, records the old vial under type 31 and ties the
			// shipping record to the cell line under type 22.
			Long vial_id=getValue("select parent_id from USE_ActionLog where structure_id="+cell.getCellline_id()+" and actiontype_id=9 and active=true").longValue();
			this.inactivateParentStructure(cell.getCellline_id(), vial_id, 9l, action.getAction_id());
			actionLog(cell.getCellline_id(), vial_id, 31l, action.getAction_id());
			actionLog(cell.getCellline_id(), shipping.getShipping_id(), 22l, action.getAction_id());
		}
		if(alert_id!=null)
			actionLog(alert_id, procedure.getAction_id(), 17l, action.getAction_id());
	}
	
	@Override
	@Transactional
	public void addRequest(BatchRequest request, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(61l);
		getEntityManager().persist(action);
		request.setAction_id(action.getAction_id());
		getEntityManager().persist(request);
	}
	
	@Override
	@Transactional
	public void updateRequestStatus(RequestStatus requestStatus, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(62l);
		getEntityManager().persist(action);
		Query update=entityManager.createNativeQuery("update FWA_RequestStatus set action_off_id=:action_off_id where request_id=:request_id and action_off_id is null");
		update.setParameter("request_id", requestStatus.getRequest_id());
		update.setParameter("action_off_id", action.getAction_id());
		update.executeUpdate();
		requestStatus.setAction_id(action.getAction_id());
		getEntityManager().persist(requestStatus);
	}
	
	private void validationPlatform(long batch_id, long platform_id, int check, long action_id) {
		BatchQC QC=new BatchQC();
		QC.setBatch_id(batch_id);
		QC.setAwaitingqc_id(platform_id);
		QC.setQcrequired(check);
		QC.setAction_id(action_id);
		getEntityManager().persist(QC);
	}
	
	@Override
	@Transactional
	public void updateValidationPlatform(Long division_id, Long batch_id, List<NameValue> cv, Map<Long, String> value_btachqc_id_qc, Map<Long, String> new_awaitingqc_name, User user, UploadInfo uploadInfo) throws Exception{
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(63l);
		getEntityManager().persist(action);
		for(NameValue nv: cv) {
			// Values must parse as integers. Otherwise NumberFormatException rolls back everything
			// saved so far in this call.
			this.validationPlatform(batch_id, nv.getName_id(), Integer.valueOf(nv.getValue()), action.getAction_id());
		}
		for(Map.Entry<Long, String> e: value_btachqc_id_qc.entrySet()) {
			// Blank names are skipped, and only keys also present in new_awaitingqc_name create a
			// platform. The untrimmed name is checked for duplicates within the division, and a
			// match aborts the whole call via uploadInfo.
			if(!e.getValue().trim().equals("")) {
				Long batchqc_id=e.getKey();
				String newpflvalue= new_awaitingqc_name.get(batchqc_id);
				if(newpflvalue!=null) {
					ResultSet rs=query("select count(awaitingqc_id) as platforms from FWA_AwaitingQC where division_id="+division_id+" and name=?", e.getValue());
					// When the query yields no ResultSet, no platform is created for this entry.
					if(rs!=null) {
						while(rs.next()) {
							if(rs.getLong("platforms")>0) {
								uploadInfo.setCode("Validation Platform "+e.getValue()+" already exists");
								throw new RuntimeException();
							}
							
						}
						AwaitingQC awaitingqc= new AwaitingQC();
						awaitingqc.setName(e.getValue());
						awaitingqc.setDivision_id(division_id);
						getEntityManager().persist(awaitingqc);
						this.validationPlatform(batch_id, awaitingqc.getAwaitingqc_id(), Integer.valueOf(newpflvalue), action.getAction_id());
					}
				}
			}
		}
	}

	@Override
	@Transactional
	public Long addProject(Long division_id, Long type_id, List<NameValue> cv, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(64l);
		getEntityManager().persist(action);
		boolean negligence=true;
		Long project_id=this.importRow(negligence, division_id, type_id, cv, action);
		negligence=false;
		return project_id;
	}
	
	@Override
	@Transactional
	public void archiveProject(Structure project, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(67l);
		getEntityManager().persist(action);
		project.setAction_off_id(action.getAction_id());
		getEntityManager().merge(project);
	}
	
	@Override
	@Transactional
	public Long addRND(Long division_id, Long type_id, Long project_id, Long actiontype_id, List<NameValue> cv, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(66l);
		getEntityManager().persist(action);
		boolean negligence=true;
		Long structure_id=this.importRow(negligence, division_id, type_id, cv, action);
		negligence=false;
		actionLog(structure_id, project_id, actiontype_id, action.getAction_id());
		return structure_id;
	}
	
	@Override
	@Transactional
	public void projectUserLevel(long project_id, long level_id, List<NameValue> multiusers, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(65l);
		getEntityManager().persist(action);
		for(NameValue nv: multiusers) {
			ProjectUserLevel pul= new ProjectUserLevel();
			pul.setProject_id(project_id);
			pul.setUser_id(nv.getName_id());
			pul.setLevel_id(level_id);
			pul.setAction_id(action.getAction_id());
			getEntityManager().persist(pul);
		}
	}
	
	@Override
	@Transactional
	public void disconnectUserLevel(long project_id, List<NameValue> multiusers, User user) {
		Action action= new Action();
		action.setUser_id(user.getUser_id());
		action.setActionname_id(65l);
		getEntityManager().persist(action);
		for(NameValue nv: multiusers) {
			// One update per user. Users with no active link to the project are unaffected.
			Query update=entityManager.createNativeQuery("update RND_ProjectUserLevel set action_off_id=:action_off_id where user_id=:user_id and project_id=:project_id and action_off_id is null");
			update.setParameter("action_off_id", action.getAction_id());
			update.setParameter("user_id", nv.getName_id());
			update.setParameter("project_id", project_id);
			update.executeUpdate();
		}
	}
	
	@Override
	@Transactional
	public Long addNoteType(NoteType nt, Long user_id) {
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(68l);
		getEntityManager().persist(action);
		nt.setAction_id(action.getAction_id());
		entityManager.persist(nt);
		return nt.getNotetype_id();
	}
	
	@Override
	@Transactional
	public void editNoteType(NoteType nt) {
		entityManager.merge(nt);
	}
	
	@Override
	@Transactional
	public void supressNoteType(NoteType nt, Long user_id) {
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(69l);
		getEntityManager().persist(action);
		nt.setAction_off_id(action.getAction_id());
		entityManager.merge(nt);
	}
	
	@Override
	@Transactional
	public void noteAddRND(Note note, long credentials, long user_id) throws Exception{
		Action action= new Action();
		action.setUser_id(user_id);
		action.setActionname_id(70l);
		getEntityManager().persist(action);
		note.setAction_id(action.getAction_id());
		entityManager.persist(note);
	}
	
}
