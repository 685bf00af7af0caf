-- Machines that sent an inspection report in the range, out of the machines that have called back
select (select count(distinct sr.node_id) from tnt_audit.summaryreports sr
        where sr.end_date between :start_date and :end_date) as amount,
       (select count(*) from tnt_config.policynode pn join tnt_config.node n on (n.id = pn.id)
        where pn.delete_time is null and n.certificate is not null) as total
