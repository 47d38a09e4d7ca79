package com.talnoro.use.action;

import com.talnoro.base.Base;
import com.talnoro.base.Util;
import com.talnoro.fwa.model.Batch;
import com.talnoro.fwa.model.Reason;
import com.talnoro.fwa.model.Shipping;
import com.talnoro.jqGrid.GridInfo;
import com.talnoro.jqGrid.GridRows;
import com.talnoro.use.jpa.StructureInterface;
import com.talnoro.use.mapping.Count;
import com.talnoro.use.mapping.NameValue;
import com.talnoro.use.mapping.Position;
import com.talnoro.use.mapping.UploadInfo;
import com.talnoro.use.mapping.container.Capacity;
import com.talnoro.use.mapping.container.CapacityValue;
import com.talnoro.use.mapping.container.Region;
import com.opensymphony.xwork2.Action;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.Query;
import org.hibernate.ejb.HibernateEntityManager;

public class ManageType extends Base implements Action {

	public Long setting_id=0L;
	public String value="";

	private StructureInterface structureService;

	public GridRows gridRows;
	public long rows;
	public long page;
	public String sidx="";
	public String sord="asc";
	public String shipping="";
	
	public UploadInfo uploadInfo;
	public String containerPath;

	public Long maxrow;
	public Long maxcol;
	
	public List<GridInfo> infoList;
	public Long container_id=0L,box_id;
	public String batch_id;
	public long vials;
	
	public String shippingdescription,shippingdate;
	public Long shippintype,shippinreason;
	
	public StringBuilder layout;
	public List<Capacity> occupied;
	public List<Position> positions;
	public Reason reasonRemove;
		
	public String batchesActivityHistory() {
		
		gridRows=new GridRows();	
		infoList=new ArrayList<GridInfo>();

		long from=(page-1)*rows;

		StringBuilder str=new StringBuilder();
		if(batch_id!=null)
			str.append(" and al21.parent_id = ?");
		try {	
			
			PreparedStatement statement=
			((HibernateEntityManager)structureService.getEntityManager()).getSession().connection()
			.prepareStatement(
			new StringBuilder("select al22.actionlog_id as content_id, al21.parent_id, al21.structure_id, vp.plate_id as plate_id,vp.row as row,vp.col as col, ")
			.append(structureService.documentsCount("sh.shipping_id", 33L))
			.append("cv1.value as value, ")
			.append("sh.action_off_id as action_off_id,sh.description,sh.cdate,sh.removal,re.name, ")
			.append("to_char(an.actiondate,'YYYY-MM-DD HH24:MI')")
			.append(" as actiondate,us.screenname as technician,")
			.append("to_char(oan.actiondate,'YYYY-MM-DD HH24:MI')").append(",ous.screenname ")
			.append("from USE_ActionLog al21,USE_ActionLog al22,USE_ActionLog al31,V_VialPosition vp, USE_ActionLog al4,USE_ColumnValue cv1, FWA_Shipping sh left join USE_Action oan on sh.action_off_id=oan.action_id left join USE_User ous on oan.user_id=ous.user_id,FWA_Reason re,USE_Action an,USE_User us where al21.actiontype_id=21 and al21.active=true and al4.parent_id=al21.structure_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=16 and al22.structure_id=al21.structure_id and al22.actiontype_id=22 and al22.structure_id=al31.structure_id and al22.action_id=al31.action_id and al31.actiontype_id=31 and al31.active=true and al31.parent_id=vp.vial_id and al22.parent_id=sh.shipping_id and sh.reason_id=re.reason_id and sh.action_id=an.action_id and an.user_id=us.user_id ")
			.append(" ").append(str).append(" ")
			.append("order by ").append(Util.formatOrder(sidx)).append(" ").append(Util.formatOrderDir(sord)).append(" ")
			.append("limit ").append(rows).append(" offset ").append(from)
			.toString());
			
			int stt=1;
			
			if(batch_id!=null)
				statement.setLong(stt++,Long.valueOf(batch_id));
			
			Map<Long, String> names=new TreeMap<Long, String>();
			String path;
			ResultSet rs=statement.executeQuery();
			if(rs!=null)
			while(rs.next()) {

				GridInfo gridInfo=new GridInfo();
				gridInfo.setCell(new ArrayList<String>());

				gridInfo.getCell().add(rs.getString("content_id"));
				
				Long plate_id=rs.getLong("plate_id");
				//get path
				path=""; path = names.get(plate_id);
				if(path==null)
				{ path=structureService.containerPath(plate_id); names.put(plate_id, path); }
				
				gridInfo.getCell().add(structureService.rootName());
				gridInfo.getCell().add(path);
				gridInfo.getCell().add(path.equals("") ? "" :
				Character.toString("ABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZABCDEFGHIJKLMNOPQRSTVXYZ".charAt(rs.getInt("row"))));
				gridInfo.getCell().add(path.equals("") ? "" : String.valueOf(rs.getInt("col")+1));

				gridInfo(rs,gridInfo,"value");	
				gridInfo(rs,gridInfo,"documents");	
				gridInfo(rs,gridInfo,"description");	
				gridInfo(rs,gridInfo,"cdate");	
				gridInfo(rs,gridInfo,"removal");	
				gridInfo(rs,gridInfo,"name");	
				gridInfo(rs,gridInfo,"technician");	
				gridInfo(rs,gridInfo,"actiondate");	

				Long action_off_id=rs.getLong("action_off_id");
				gridInfo.getCell().add(action_off_id==0L ? "Yes" : "No");
				infoList.add(gridInfo);
			}
			
		}catch(Exception e) {
			
			e.printStackTrace();
		}
		
		Query query=structureService.getEntityManager()
				.createNativeQuery(
						new StringBuilder("select count(al21.parent_id) ")
						.append("from USE_ActionLog al21,USE_ActionLog al22,USE_ActionLog al31,V_VialPosition vp, USE_ActionLog al4,USE_ColumnValue cv1, FWA_Shipping sh left join USE_Action oan on sh.action_off_id=oan.action_id left join USE_User ous on oan.user_id=ous.user_id,FWA_Reason re,USE_Action an,USE_User us where al21.actiontype_id=21 and al21.active=true and al4.parent_id=al21.structure_id and al4.actiontype_id=4 and al4.active=true and al4.structure_id=cv1.columnvalue_id and cv1.columnstyle_id=16 and al22.structure_id=al21.structure_id and al22.actiontype_id=22 and al22.structure_id=al31.structure_id and al22.action_id=al31.action_id and al31.actiontype_id=31 and al31.active=true and al31.parent_id=vp.vial_id and al22.parent_id=sh.shipping_id and sh.reason_id=re.reason_id and sh.action_id=an.action_id and an.user_id=us.user_id  ")
						.append(str)
						.toString());

		int stt=1;
		if(batch_id!=null)
			query.setParameter(stt++,Long.valueOf(batch_id));

		long records=((BigInteger)query.getSingleResult()).longValue();
		
		gridRows.setPage(page);
		gridRows.setTotal(records / rows + 1);
		gridRows.setRows(infoList);
		gridRows.setRecords(records);
		
        return SUCCESS;
	}
	
	public String containerPath() {

		containerPath=structureService.containerPath(container_id);
    	return SUCCESS;
	}

	public String containerPathCount() {

		containerPath=structureService.containerPath(container_id);
		containerPath+=structureService.containerPathCount(container_id);
    	return SUCCESS;
	}

	public List<String> strList;
	public String lastSample() {
		
		strList=new ArrayList<String>();
		try {
			
			structureService.lastSample(container_id, vials, strList);
			if(strList.size()==5) {
				strList.add(structureService.containerPath(Long.parseLong(strList.get(4))));
			}
		}catch(Exception e) {
			
			this.message=e.getMessage();
		}
        return SUCCESS;
	}

	public String makeShipment() {
		
		uploadInfo=new UploadInfo();
		Shipping shipping=new Shipping();
		shipping.setDescription(shippingdescription);
		shipping.setCdate(shippingdate);
		shipping.setRemoval(shippintype==1L ? "In-House" : "Shipping");
		shipping.setReason_id(shippinreason);
		shipping.setDivision_id(getResearchId());

		List<NameValue> values=new ArrayList<NameValue>();
		makeValues(values, "value_add_");
		try {

			structureService.makeShipment(shipping,values,getUser(),uploadInfo);

		}catch(RuntimeException e) {
			
			if(uploadInfo.getCode().equals(""))
				uploadInfo.setCode(e.getMessage());
			
		}catch(Exception e) {

			uploadInfo.setCode(e.getMessage());
		}
        return SUCCESS;
	}

	public String addShipment() {

		uploadInfo=new UploadInfo();
		Shipping shipping=new Shipping();
		shipping.setDescription(shippingdescription);
		shipping.setCdate(shippingdate);
		shipping.setRemoval(shippintype==1L ? "In-House" : "Shipping");
		shipping.setReason_id(shippinreason);
		shipping.setDivision_id(getResearchId());

		List<NameValue> values=new ArrayList<NameValue>();
		makeValues(values, "value_add_");
		
		try {

			structureService.addShipment(shipping,values,getUser());

		}catch(Exception e) {

			uploadInfo.setCode(e.getMessage());
	        return SUCCESS;
		}

			try {
				
				reasonRemove=(Reason)
				structureService.find(
				new StringBuilder("from Reason where division_id=")
				.append(getResearchId())
				.append(" and reason_id=")
				.append(shippinreason)
				.toString()
				);

				if(!reasonRemove.isSendmail()) {

					return SUCCESS;
				}
				
			}catch(Exception e) {

				return SUCCESS;
			}
			
			Map<Long,Count> batches=new TreeMap<Long,Count>();
			Map<String,Count> lines=new TreeMap<String,Count>();

			for(NameValue nv : values) {
 
				try {
					Long batch=
					structureService.getValue(
					new StringBuilder("select parent_id from USE_ActionLog where structure_id=")
					.append(nv.getName_id())
					.append(" and actiontype_id=21 and active=true")
					.toString()
					).longValue();
					
					Count tmp=batches.get(batch);
					if(tmp==null)
					{ Count count=new Count(1L); batches.put(batch, count); }
					else
					tmp.increment();
					
				}catch(Exception e) {

					ResultSet rs=
					structureService.query(new StringBuilder()
					.append("select distinct cv32.value as value")
					.append(" from USE_ColumnValue cv32,USE_ActionLog al32")
					.append(" where al32.parent_id=")
					.append(nv.getName_id())
					.append(" and al32.actiontype_id=32")
					.append(" and al32.active=true")
					.append(" and al32.structure_id=cv32.columnvalue_id")
					.append(" and cv32.columnstyle_id=32")
					.toString()
					);
					
					if(rs!=null)
					try {
						
						while(rs.next()) {
							
							String value=rs.getString("value");
							Count tmp=lines.get(value);
							if(tmp==null)
							{ Count count=new Count(1L); lines.put(value, count); }
							else
							tmp.increment();
						}
						
					}catch(Exception e2) {

						e2.printStackTrace();
					}
				}
			}

			StringBuilder save=new StringBuilder();
			save.append(new StringBuilder().append("Date ").append(shippingdate).append("\n").toString());
			save.append("\n");

			for(Map.Entry<?,?> entry:batches.entrySet()) {
				
				Long batch_id=(Long)entry.getKey();
				Count count=(Count)entry.getValue();

				Batch batch=structureService.getEntityManager().find(Batch.class,batch_id);

				save.append(
				new StringBuilder("Project  ").append(batch.getCellline()).append("  ")
				.append("Catalog Number  ").append(batch.getCatalognumber()).append("  ")
				.append("Batch Number  ").append(batch.getBatch()).append("  ")
				.append("Number of Vials  ").append(count.getCount()).append("\n")
				.toString()
				);
			}
			
			for(Map.Entry<?,?> entry:lines.entrySet()) {
				
				String value=(String)entry.getKey();
				Count count=(Count)entry.getValue();

				save.append(
				new StringBuilder("Project  ").append(value).append("  ")
				.append("Number of Vials  ").append(count.getCount()).append("\n")
				.toString()
				);
			}

			try {
				
				structureService.reasonEmail(getResearchId(),shippinreason,save.toString());

			}catch(Exception e) {}
				
	        return SUCCESS;
	}

	public String samplePositionSettings() {

		uploadInfo=new UploadInfo();
		try {
			
			structureService.samplePositionSettings(
			setting_id,
			getResearch().getDivision_id(),
			getUser().getUser_id()
			);
			getLongSession().put("SampleBoxPosition",setting_id);
			
		}catch(Exception e) {

		uploadInfo.setCode(e.getMessage());
        return SUCCESS;
	}

		return SUCCESS;
	}

	public String removeSample() {

		uploadInfo=new UploadInfo();
		List<NameValue> values=new ArrayList<NameValue>();
		makeValues(values, "value_add_");

		if(shippingdescription.equals(""))
			structureService.removeSample(values,shippinreason.longValue(),getUser());
		else {

			Shipping shipping;
			try {
				
				List<?> shippings=structureService.getEntityManager()
				.createQuery("from Shipping where description=:description")
				.setParameter("description", shippingdescription)
				.getResultList();
				shipping=shippings.isEmpty() ? null : (Shipping)shippings.get(0);

				structureService.removeSample(shipping, values, getUser());
			
			}catch(Exception e) {
				
				uploadInfo.setCode(e.getMessage());
		        return SUCCESS;
			}
			
		}

        return SUCCESS;
	}

	public String batchSamples() {

		uploadInfo=new UploadInfo();
		List<?> batches=structureService.getEntityManager()
				.createQuery("from Batch where batch=:batch and division_id="+getResearchId()+" and action_off_id is null")
				.setParameter("batch", batch_id)
				.getResultList();
		Batch batch=batches.isEmpty() ? null : (Batch)batches.get(0);
		if(batch==null)
		{ uploadInfo.setCode("Incorrect Batch: "+batch_id); return SUCCESS; }

		batch_id=batch.getBatch_id().toString();

		List<NameValue> values=new ArrayList<NameValue>();
		makeValues(values, "value_add_");
		try {
			
			structureService.batchSamples(batch,values,getUser(),uploadInfo);
			
		}catch(RuntimeException e) {
			
			if(uploadInfo.getCode().equals(""))
				uploadInfo.setCode(e.getMessage());
			
		}catch(Exception e) {
			
			uploadInfo.setCode(e.getMessage());
		}

        return SUCCESS;
	}

	public String selectSamples() {

		uploadInfo=new UploadInfo();
		Map<Long,Long> values=getSelectedSamples();
		if(values==null) values=new TreeMap<Long,Long>();
		makeValuesSelected(values, "value_add_");
		getSelectedSession().put("SelectedSamples",values);
		uploadInfo.setSize((long)(values==null ? 0 : values.size()));

        return SUCCESS;
	}

	public String showSelected() {

		uploadInfo=new UploadInfo();
		Map<Long,Long> values=getSelectedSamples();
		uploadInfo.setSize((long)(values==null ? 0 : values.size()));

		return SUCCESS;
	}

	public String cancelSelected() {

		uploadInfo=new UploadInfo();
		Map<Long,Long> values=getSelectedSamples();
		if(values!=null) values.clear();
        return SUCCESS;
	}

	public String pasteSamples() {

		uploadInfo=new UploadInfo();
		Map<Long,Long> values=getSelectedSamples();
		if(values==null || values.size()==0)
		{ uploadInfo.setCode("Please select samples"); return SUCCESS; }

		consecutiveMapFrom();

		if(positions.size()==0)
		{ uploadInfo.setCode("Please select empty locations"); return SUCCESS; }

		try {
			
			structureService.pasteSamples(getResearchId(),positions,values,getUser(),uploadInfo);
			
		}catch(RuntimeException e) {
			
			if(uploadInfo.getCode().equals(""))
				uploadInfo.setCode(e.getMessage());
			
		}catch(Exception e) {
			
			uploadInfo.setCode(e.getMessage());
		}

		getSelectedSamples().clear();
		return SUCCESS;
	}

	private String capacityString() {

		return new StringBuilder()

		.append("select\tal5.parent_id as container_id,al5.structure_id as box_id,vv78.value as maxrow,vv79.value as maxcol,vv512.numerical as brow,vv513.numerical as bcol,al8.structure_id as vial_id, ")
		.append("coalesce((select vv812.numerical from V_Value vv812 where al8.structure_id=vv812.parent_id and vv812.columnstyle_id=12),0) as vrow, ")
		.append("coalesce((select vv813.numerical from V_Value vv813 where al8.structure_id=vv813.parent_id and vv813.columnstyle_id=13),0) as vcol, ")
		.append("coalesce(al9.structure_id,0) as sample_id from USE_ActionLog al5 left join V_Value vv512 on al5.structure_id=vv512.parent_id and vv512.columnstyle_id=12 left join V_Value vv513 on al5.structure_id=vv513.parent_id and vv513.columnstyle_id=13 ")
		.append("left join USE_ActionLog al7 on al5.structure_id=al7.structure_id and al7.actiontype_id=7 and al7.active=true ")
		.append("left join V_Value vv78 on al7.parent_id=vv78.parent_id and vv78.columnstyle_id=8 left join V_Value vv79 on al7.parent_id=vv79.parent_id and vv79.columnstyle_id=9 ")
		.append("left join USE_ActionLog al8 on al5.structure_id=al8.parent_id and al8.actiontype_id=8 and al8.active=true left join USE_ActionLog al9 on al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true ")
		.append("where ")
		.append(box_id==null ? "al5.parent_id="+container_id : "al5.structure_id="+box_id)
		.append(" and\tal5.actiontype_id=5 and al5.active=true ")
		.append(getSampleBoxPosition()==0L ? "order by brow,bcol,vrow,vcol" : "order by brow,bcol,vcol,vrow")
		.toString();
	}
	
	private Map<String,CapacityValue> buildCapacity() {

		Map<String,CapacityValue> capacityValues=new TreeMap<String,CapacityValue>();
		CapacityValue cv;

		now();
		ResultSet rs=
		structureService.query(new StringBuilder()
		.append("select al5.parent_id as container_id,al5.structure_id as box_id,vv78.value as maxrow,vv79.value as maxcol,vv512.value as brow,vv513.value as bcol,al8.structure_id as vial_id, ")
		.append("coalesce((select vv812.value from V_Value vv812 where al8.structure_id=vv812.parent_id and vv812.columnstyle_id=12),0) as vrow, ")
		.append("coalesce((select vv813.value from V_Value vv813 where al8.structure_id=vv813.parent_id and vv813.columnstyle_id=13),0) as vcol, ")
		.append("coalesce(al9.structure_id,0) as sample_id, CONCAT_WS('_',LPAD(vv512.value,2,'0'),LPAD(vv513.value,2,'0'), ")
		.append("LPAD(coalesce((select vv812.value from V_Value vv812 where al8.structure_id=vv812.parent_id and vv812.columnstyle_id=12),0),2,'0'), ")
		.append("LPAD(coalesce((select vv813.value from V_Value vv813 where al8.structure_id=vv813.parent_id and vv813.columnstyle_id=13),0),2,'0')) as cmp ")
		.append("from USE_ActionLog al5\t")
		.append("left join USE_ActionLog al8 on al5.structure_id=al8.parent_id and al8.actiontype_id=8 and al8.active=true left join USE_ActionLog al9 on al8.structure_id=al9.parent_id and al9.actiontype_id=9 and al9.active=true, ")
		.append("USE_ActionLog al7,V_Value vv78, V_Value vv79,V_Value vv512,V_Value vv513 where ")
		.append(box_id==null ? "al5.parent_id="+container_id : "al5.structure_id="+box_id)
		.append(" and\tal5.actiontype_id=5 and al5.active=true and al5.structure_id=al7.structure_id and al7.actiontype_id=7 and al7.active=true and ")
		.append("al7.parent_id=vv78.parent_id and vv78.columnstyle_id=8 and al7.parent_id=vv79.parent_id and vv79.columnstyle_id=9 and ")
		.append("al5.structure_id=vv512.parent_id and vv512.columnstyle_id=12 and al5.structure_id=vv513.parent_id and vv513.columnstyle_id=13")
		.toString());
		now();
		if(rs==null)
		return capacityValues;

		try {

			while(rs.next()) {

				cv=new CapacityValue();

				cv.box_id=rs.getLong("box_id");
				cv.maxrow=rs.getInt("maxrow");
				cv.maxcol=rs.getInt("maxcol");
				cv.vrow=rs.getInt("vrow");
				cv.vcol=rs.getInt("vcol");
				cv.sample_id=rs.getInt("sample_id");
	
				capacityValues.put(rs.getString("cmp"),cv);
			}

		}catch(Exception e) {

			e.printStackTrace();
		}

		now();
		return capacityValues;
	}

	private void loadLayout(int[][] values, int maxrow, int maxcol, long box_id, long container_id) {
		
		if(box_id==0L) return;
		int fl=-1;

		Capacity tmp=new Capacity();
		tmp.container_id=box_id;
		tmp.parent_id=container_id;
	
		tmp.regions=new ArrayList<Region>();
		Region region=null;
		for(int i=0;i<maxrow;i++)
		{
			for(int j=0;j<maxcol;j++)
			{
				int value=values[i][j];
				layout.append(value);

				if(fl!=value) {
					region=new Region();
					region.flag=value;
					tmp.regions.add(region);
					fl=value;
				}
				else
					region.length++;
			}
		}

		layout.append(' ');
		occupied.add(tmp);
	}

	private void capacityAppend() {

		ResultSet rs=structureService.query(capacityString());
		if(rs==null)
		return;

		try {

			long save_box=0L;
			long save_container=0L;

			long box_id,container_id;
			int maxrow=0,maxcol=0;

			int[][] values=new int[0][];
			while(rs.next()) {

				box_id=rs.getLong("box_id");
				container_id=rs.getLong("container_id");
				if(save_box!=box_id)
				{
					loadLayout(values, maxrow, maxcol, save_box, save_container);
	
					save_box=box_id;
					save_container=container_id;
					maxrow=rs.getInt("maxrow"); maxcol=rs.getInt("maxcol");
					values=new int[maxrow][maxcol];
				}

				values[rs.getInt("vrow")][rs.getInt("vcol")]= rs.getInt("sample_id")==0 ? 0 : 1;
			}

			loadLayout(values, maxrow, maxcol, save_box, save_container);

		}catch(Exception e) {

			e.printStackTrace();
		}
	}

}
